/*
 * Provides a basic controller. It remembers the pane and the data object, builds a centered label
 * naming the object as its inspector on first use, and turns the entries of getMenuEntries into a
 * popup menu. Subclasses override getMenuEntries, building the array with actions and command from
 * the action map and bundle.
 */
package ch.dunes.gui.viewer.defaults;

import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.ViewerController;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.util.Localizator;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

/**
 * A controller whose inspector shows the object's name and whose context menu lists the entries
 * of {@link #getMenuEntries(Object)} (actions, "sep" for a separator; none: no menu).
 */
public class DefaultViewerController implements ViewerController {

	protected final Localizator localizator;
	protected final ActionMap actionMap;
	private ViewerPane viewerPane;
	private Object dataObject;
	/**
	 * Created on the first getComponent call; setDataObject updates it only once it exists.
	 */
	private JLabel inspector;

	public DefaultViewerController(Localizator localizator, ActionMap actionMap) {
		this.localizator = localizator;
		this.actionMap = actionMap;
	}

	public void setViewerPane(ViewerPane pane) {
		this.viewerPane = pane;
	}

	public ViewerPane getViewerPane() {
		return viewerPane;
	}

	public void setDataObject(Object object, ViewerControllerContext context) {
		this.dataObject = object;
		// Before the label exists, the name is picked up when it is built.
		if (inspector != null) {
			inspector.setText(ModelObjectInfo.getSharedInfo().getDisplayableName(object));
		}
	}

	public Object getDataObject() {
		return dataObject;
	}

	public JComponent getComponent() {
		if (inspector == null) {
			inspector = new JLabel(ModelObjectInfo.getSharedInfo().getDisplayableName(dataObject), SwingConstants.CENTER);
		}
		return inspector;
	}

	public JPopupMenu getContextualMenu(Object object) {
		Object[] entries = getMenuEntries(object);
		// Null or empty entries mean no menu, so callers get null.
		if (entries == null || entries.length == 0) {
			return null;
		}
		JPopupMenu menu = new JPopupMenu();
		for (JComponent item : MenuHelper.createMenuItems(entries)) {
			menu.add(item);
		}
		return menu;
	}

	/**
	 * No entries by default, so the base controller has no context menu.
	 */
	protected Object[] getMenuEntries(Object object) {
		return null;
	}

	/**
	 * The actions that the action map holds under these keys, "sep" standing for a separator;
	 * keys without an action are left out, and so are separators with nothing before them.
	 */
	protected Object[] actions(String... keys) {
		List<Object> entries = new ArrayList<Object>();
		for (String key : keys) {
			if (!"sep".equals(key)) {
				if (actionMap.get(key) != null) {
					entries.add(actionMap.get(key));
				}
			} else if (!entries.isEmpty() && entries.get(entries.size() - 1) != key) {
				entries.add(key);
			}
		}
		// A trailing separator is dropped. Example: keys sep, a, sep, b, sep with a and b mapped
		// give [a, sep, b]; with b unmapped, [a, sep] loses its tail and becomes [a].
		if (!entries.isEmpty() && "sep".equals(entries.get(entries.size() - 1))) {
			entries.remove(entries.size() - 1);
		}
		return entries.toArray();
	}

	public boolean isEditing() {
		return false;
	}

	/** A command named by a key of the bundle that runs the code given. */
	protected Action command(String nameKey, final Runnable code) {
		// The name is looked up once, when the action is made.
		return new AbstractAction(localizator.getResourceString(nameKey)) {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				code.run();
			}
		};
	}
}
