/*
 * Supplies what a table view shows and offers: columns, rows, cell values, menus, toolbar and an
 * accessory.
 */
package ch.dunes.gui.viewer.table;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * What a table view shows: its columns, its rows (objects) and the value of each cell.
 */
public interface ViewerViewTableAdapter {

	/** The menu of a row's object; null stands for the empty area below the rows. */
	JPopupMenu getContextualMenu(Object object);

	/**
	 * Read once when the view is built, so the column count is fixed afterwards.
	 */
	ViewerViewTableColumnInfo[] getColumnInfo();

	/**
	 * Called off the event thread; null gives an empty table.
	 */
	List getRowValues();

	/**
	 * Called by the table model on the event thread for each shown cell.
	 */
	Object getColumnValue(Object rowObject, int column);

	/** A component shown above the table, at its right (null: none). */
	JComponent getAccessroyComponent();

	JPopupMenu getEmptyContextualMenu();

	JComponent[] getViewerMenuItems();

	JToolBar getViewerToolBar();

	/** Enables the view's commands; called after each load and when the view is shown. */
	void validateActions();
}
