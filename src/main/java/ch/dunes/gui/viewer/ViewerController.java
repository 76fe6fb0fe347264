/*
 * Interface of the object a view uses to show and act on one kind of object: the pane passes it
 * the selected object with its context, then places its component in the inspector.
 */
package ch.dunes.gui.viewer;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Shows and acts on the objects of one class in a view: its inspector, its context menu and its
 * commands. A view holds one controller per class; the pane hands it the object it shows.
 */
public interface ViewerController {

	void setViewerPane(ViewerPane pane);

	void setDataObject(Object object, ViewerControllerContext context);

	Object getDataObject();

	/**
	 * The inspector of the object shown (null: none).
	 */
	JComponent getComponent();

	JPopupMenu getContextualMenu(Object object);

	boolean isEditing();
}
