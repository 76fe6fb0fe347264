/*
 * A tree view asks its adapter, object by object, what to show and how to load it, starting from
 * getChildren(null) for the top level. isLeaf and dataPathForObject let the view draw and find
 * nodes before their children are loaded. The menu items and toolbar take no object, so they are
 * asked for the viewer as a whole.
 */
package ch.dunes.gui.viewer.tree;

import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * What a tree view shows: the children, title, icon and menu of each object. The tree's hidden top
 * is the object null.
 */
public interface ViewerViewTreeAdapter {

	/** The children of an object (null: the top of the tree); null when none. */
	List getChildren(Object parent);

	/**
	 * The text shown for an object's node.
	 */
	String getTitle(Object object);

	/**
	 * The icon shown for an object's node.
	 */
	Icon getIcon(Object object);

	/** Whether an object has no children, asked without loading them. */
	boolean isLeaf(Object object);

	JPopupMenu getContextualMenu(Object object);

	/** The path to an object, to find it when it is not loaded yet (null: unknown). */
	ViewerViewTreePath dataPathForObject(Object object);

	JComponent[] getViewerMenuItems();

	JToolBar getViewerToolBar();

	/** Whether the children of a node are loaded as soon as it is selected. */
	boolean shouldLoadNodeOnSelect(ViewerViewTree.LocalNode node);

	/** Drops what the model keeps of an object's children before they are loaded again. */
	void invalidateChildData(Object parent);

	/** Whether objects of exactly this class are shown in this tree. */
	boolean supportsObjectsOfType(Class<? extends Object> type);

	/** Whether a new object may be added under a parent. */
	boolean canHaveChild(Object parent, Object child);

	/** Whether an object selected by the program is also expanded. */
	boolean expandOnAutoSelection();
}
