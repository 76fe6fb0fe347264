/*
 * Shows a flat list of objects in a single-selection JTable. Rows are fetched from the adapter and
 * applied on the event thread, and the row list backs the table model. A muted counter silences
 * the selection listener while rows are replaced, and the hint field carries selectObject's
 * history hint through that listener. Each reload tries to keep the selected object and reports it
 * with IGNORE when it has vanished.
 */
package ch.dunes.gui.viewer.table;

import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * A view that shows objects as the rows of a table. Rows are asked from the adapter on the view's
 * executor, at the start and each time the view is invalidated.
 */
public class ViewerViewTable extends ViewerView {

	private final ViewerViewTableAdapter adapter;
	private final ExecutorService executor;
	private final ViewerViewTableColumnInfo[] columns;
	private final List<Object> rows = new ArrayList<Object>();
	private final JTable table;
	/**
	 * Volatile: set on the event thread, read by selectObject on any thread; false until the first
	 * reload finishes.
	 */
	private volatile boolean loaded;
	private ViewerSelection.HistoryManagerHint hint = ViewerSelection.HistoryManagerHint.RECORD;
	/**
	 * Above 0 while reload changes rows and selection, so the selection listener stays silent.
	 */
	private int muted;

	private final AbstractTableModel model = new AbstractTableModel() {
		private static final long serialVersionUID = 1L;

		public int getColumnCount() {
			return columns.length;
		}

		@Override
		public String getColumnName(int column) {
			return columns[column].getTitle();
		}

		public int getRowCount() {
			return rows.size();
		}

		public Object getValueAt(int row, int column) {
			return adapter.getColumnValue(rows.get(row), column);
		}

		@Override
		public Class<?> getColumnClass(int column) {
			// Only the first row's value decides, so a column renders as icons when its first cell
			// is one.
			return !rows.isEmpty() && getValueAt(0, column) instanceof Icon ? Icon.class : Object.class;
		}
	};

	public ViewerViewTable(String name, Localizator localizator, ViewerViewTableAdapter adapter, Object root,
			ExecutorService executor) {
		super(name, localizator);
		this.adapter = adapter;
		this.executor = executor;
		this.columns = adapter.getColumnInfo();
		table = new JTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setFillsViewportHeight(true);
		table.setShowGrid(false);
		table.setRowHeight(20);
		// A width of 0 or less keeps the column's default; a maximum also becomes the preferred
		// width.
		for (int i = 0; i < columns.length; i++) {
			TableColumn column = table.getColumnModel().getColumn(i);
			if (columns[i].getMinWidth() > 0) {
				column.setMinWidth(columns[i].getMinWidth());
			}
			if (columns[i].getMaxWidth() > 0) {
				column.setMaxWidth(columns[i].getMaxWidth());
				column.setPreferredWidth(columns[i].getMaxWidth());
			}
		}
		table.getSelectionModel().addListSelectionListener(e -> {
			// Skips intermediate adjusting events and changes made by reload.
			if (!e.getValueIsAdjusting() && muted == 0) {
				Object old = selectedObject;
				int row = table.getSelectedRow();
				selectedObject = row < 0 ? null : rows.get(row);
				fireDidSelectObject(old, selectedObject, hint);
			}
		});
		listenToMouse(table);
		JComponent accessory = adapter.getAccessroyComponent();
		if (accessory != null) {
			JPanel top = new JPanel(new BorderLayout());
			top.add(accessory, BorderLayout.EAST);
			component.add(top, BorderLayout.NORTH);
		}
		component.add(new JScrollPane(table), BorderLayout.CENTER);
		// The first load runs on the executor, so the table starts empty.
		executor.submit(this::reload);
	}

	@Override
	protected void mouseEvent(MouseEvent e) {
		int row = table.rowAtPoint(e.getPoint());
		if (e.isPopupTrigger()) {
			if (row >= 0) {
				// Selecting the row first lets selection listeners see the object the menu is for;
				// a click below the rows clears the selection and asks for the menu of null.
				table.setRowSelectionInterval(row, row);
			} else {
				table.clearSelection();
			}
			JPopupMenu menu = adapter.getContextualMenu(row >= 0 ? rows.get(row) : null);
			if (menu != null) {
				menu.show(table, e.getX(), e.getY());
			}
		} else if (e.getID() == MouseEvent.MOUSE_PRESSED && e.getClickCount() == 2 && row >= 0) {
			fireDidDoubleClickObject(rows.get(row));
		}
	}

	public ViewerViewTableAdapter getAdapter() {
		return adapter;
	}

	@Override
	public JToolBar getViewerToolBar() {
		return adapter.getViewerToolBar();
	}

	@Override
	public JComponent[] getViewerMenuItems() {
		return adapter.getViewerMenuItems();
	}

	@Override
	protected void activated() {
		adapter.validateActions();
	}

	/** Asks the adapter for the rows and shows them, keeping the selected object; any thread. */
	private void reload() {
		List<?> fresh = adapter.getRowValues();
		onEventThread(() -> {
			// Matching uses isSameObject, so a fresh instance of the selected object stays
			// selected and replaces the old one in selectedObject.
			Object selected = selectedObject;
			muted++;
			try {
				rows.clear();
				if (fresh != null) {
					rows.addAll(fresh);
				}
				loaded = true;
				model.fireTableDataChanged();
				int row = rowOf(selected);
				if (row >= 0) {
					table.setRowSelectionInterval(row, row);
					selectedObject = rows.get(row);
				}
			} finally {
				muted--;
			}
			// A selected object that is gone clears the selection and is reported with IGNORE, so
			// it does not enter history.
			if (selected != null && table.getSelectedRow() < 0) {
				selectedObject = null;
				fireDidSelectObject(selected, null, ViewerSelection.HistoryManagerHint.IGNORE);
			}
			adapter.validateActions();
		});
	}

	private int rowOf(Object object) {
		// Returns -1 for null or when no row matches; the first match wins.
		for (int i = 0; object != null && i < rows.size(); i++) {
			if (isSameObject(rows.get(i), object)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void invalidateAll() {
		executor.submit(this::reload);
	}

	@Override
	protected boolean selectObject(Object object, ViewerSelection.HistoryManagerHint selectionHint) {
		// Before the first load has finished, the rows are loaded on the calling thread so the
		// object can be found.
		if (!loaded) {
			reload();
		}
		boolean[] found = new boolean[1];
		onEventThread(() -> {
			int row = rowOf(object);
			if (row >= 0) {
				found[0] = true;
				// The hint is set only around the selection change, so the listener passes it on;
				// RECORD is restored even if that throws.
				hint = selectionHint;
				try {
					table.setRowSelectionInterval(row, row);
				} finally {
					hint = ViewerSelection.HistoryManagerHint.RECORD;
				}
				table.scrollRectToVisible(table.getCellRect(row, 0, true));
			}
		});
		return found[0];
	}

	@Override
	public void didInsertObject(Object object) {
		invalidateAll();
	}

	@Override
	protected void didModifyObject(Object object) {
		// Only objects shown in the table cause a reload.
		if (rowOf(object) >= 0) {
			invalidateAll();
		}
	}

	@Override
	protected void insertObjectInSelection(Object object, boolean select) {
		executor.submit(() -> {
			// Runs reload directly on the executor thread, so the rows are in place before the
			// selection is tried; nothing is inserted under a parent, all rows are asked again.
			reload();
			if (select) {
				selectObject(object, ViewerSelection.HistoryManagerHint.RECORD);
			}
		});
	}
}
