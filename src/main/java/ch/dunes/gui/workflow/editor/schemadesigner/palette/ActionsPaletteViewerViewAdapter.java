/*
 * Builds a tree view of actions for the schema designer palette on top of a script module view.
 * The factory wraps a new adapter in a ViewerViewTree, sets its icon and installs a comparison
 * that matches model objects by id. The adapter returns null for its popup menu, menu items and
 * toolbar.
 */
package ch.dunes.gui.workflow.editor.schemadesigner.palette;

import ch.dunes.gui.viewer.ViewerComparisonAdaptor;
import ch.dunes.gui.viewer.tree.ViewerViewTree;
import ch.dunes.model.IModelObject;
import ch.dunes.util.ObjectCompare;
import ch.dunes.vso.app.views.ScriptModuleView;

import java.util.concurrent.ExecutorService;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class ActionsPaletteViewerViewAdapter extends ScriptModuleView {

	/**
	 * Passes null as the first superclass argument and keeps only the given root object.
	 */
	protected ActionsPaletteViewerViewAdapter(Object rootObject) {
		super(null, rootObject);
	}

	public static ViewerViewTree createViewerView(Object root,
												  ExecutorService viewExecutor) {
		ViewerViewTree view = new ViewerViewTree("action",
				_localizator, new ActionsPaletteViewerViewAdapter(root),
				viewExecutor);
		view.setIcon(_viewIconBig);
		view.setViewerComparisonAdaptor(new ViewerComparisonAdaptor() {
			@Override
			public int isSameObject(Object object0, Object object1) {
				// 0 when the objects are not both model objects
				int isSame = 0;
				if (object0 instanceof IModelObject
						&& object1 instanceof IModelObject) {
					IModelObject frA = (IModelObject) object0;
					IModelObject frB = (IModelObject) object1;
					// Two distinct instances with equal ids give 1, and differing ids give -1.
					isSame = ObjectCompare.equals(frA.getId(), frB.getId()) ? 1
							: -1;
				}
				return isSame;
			}
		});
		return view;
	}

	@Override
	public JPopupMenu getContextualMenu(Object source) {
		// Returns null for every source object.
		return null;
	}

	@Override
	public JComponent[] getViewerMenuItems() {
		return null;
	}

	@Override
	public JToolBar getViewerToolBar() {
		return null;
	}

}
