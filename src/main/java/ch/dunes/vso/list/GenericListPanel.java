/*
 * Three collections drive the table. elements holds everything the panel was given, rows holds the
 * filtered and sorted subset the table shows, and checked holds the ticked elements. Every change
 * to the elements, the search text or the sort column goes through refresh, which rebuilds rows
 * and notifies the table model; the model's getters read rows and ask the subclass for each cell.
 * Selection changes and double clicks reach ListPanelListeners as ListPanelEvents. Nothing locks
 * the lists, so all calls belong on the Swing event thread.
 */
package ch.dunes.vso.list;

import ch.dunes.util.Localizator;
import ch.dunes.util.TimeHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * A table of objects with a search field above it. Subclasses give the columns, the cell values,
 * the sort values and the search match; the panel keeps the elements, filters and sorts them, and
 * tells its listeners of selection changes. With the selection check box shown, column 0 of the
 * table holds check boxes and the selected elements are the checked ones; the column indexes handed
 * to the subclass never count that column.
 */
public abstract class GenericListPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	protected static Localizator _localizator = new Localizator(GenericListPanel.class.getClassLoader(),
			"ch/dunes/vso/list/resources/ListPanel");

	protected JTable mainTable;
	/** The data column the rows are sorted by. */
	protected int columnSort;
	/** 1 ascending, -1 descending, 0 unsorted. */
	protected int sortMode = 1;

	/**
	 * Every element given, in insertion order; the search filter never removes anything from it.
	 */
	private final List<Object> elements = new ArrayList<Object>();
	/**
	 * The rows the table shows, in display order: model row i is rows.get(i).
	 */
	private final List<Object> rows = new ArrayList<Object>();
	/**
	 * Ticked elements in the order they were ticked; setElements and removeElement drop entries
	 * for elements that leave the list.
	 */
	private final Set<Object> checked = new LinkedHashSet<Object>();
	private final EventListenerList listeners = new EventListenerList();
	private final JTextField searchField = new JTextField(20);
	private final JPanel filterPanel = new JPanel(new BorderLayout(4, 0));
	private final JPanel topPanel = new JPanel(new BorderLayout());
	private boolean showCheckBox;
	private String[] titles = new String[0];

	public GenericListPanel() {
		mainTable = new JTable(new ListModel());
		// initialize calls getColumnsTitle from this constructor, before a subclass's own fields
		// are set, so that method must not depend on them.
		initialize();
	}

	/**
	 * Builds the table, the search field and their listeners.
	 */
	protected void initialize() {
		setLayout(new BorderLayout());
		titles = getColumnsTitle();
		// Re-fires the structure so the table builds its columns from the titles just read.
		model().fireTableStructureChanged();
		mainTable.setRowHeight(20);
		mainTable.setShowGrid(false);
		mainTable.setFillsViewportHeight(true);
		mainTable.setDefaultRenderer(Object.class, new CellRenderer());
		// Single selection by default; setAllowsMultiselection changes it.
		mainTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mainTable.getSelectionModel().addListSelectionListener(e -> {
			// Listeners hear only the final event of a mouse drag or key sequence, not every
			// intermediate step.
			if (!e.getValueIsAdjusting()) {
				fireSelectionChanged();
			}
		});
		mainTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click below the last row is ignored, because rowAtPoint returns -1
				// there.
				if (e.getClickCount() == 2 && mainTable.rowAtPoint(e.getPoint()) >= 0) {
					ListPanelEvent event = new ListPanelEvent(GenericListPanel.this);
					for (ListPanelListener l : listeners.getListeners(ListPanelListener.class)) {
						l.listPanelDidSelect(event);
					}
				}
			}
		});
		mainTable.getTableHeader().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The clicked view column is mapped to its model column, so a reordered header
				// still sorts by the right data.
				int column = mainTable.convertColumnIndexToModel(mainTable.columnAtPoint(e.getPoint()));
				if (column >= 0 && !(showCheckBox && column == 0)) {
					// The check column does not sort, and the other columns shift down by one. For
					// example, model column 2 with check boxes shown sorts by data column 1.
					sortBy(showCheckBox ? column - 1 : column);
				}
			}
		});
		searchField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				// Every edit of the search text refilters and resorts the whole list.
				refresh();
			}

			public void removeUpdate(DocumentEvent e) {
				refresh();
			}

			public void changedUpdate(DocumentEvent e) {
				refresh();
			}
		});
		filterPanel.setOpaque(false);
		filterPanel.add(new JLabel(_localizator.getResourceString("SEARCH")), BorderLayout.WEST);
		filterPanel.add(searchField, BorderLayout.CENTER);
		topPanel.setOpaque(false);
		topPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
		topPanel.add(filterPanel, BorderLayout.WEST);
		add(topPanel, BorderLayout.NORTH);
		add(new JScrollPane(mainTable), BorderLayout.CENTER);
	}

	/**
	 * Keys and values are paired by index to form the row's tooltip.
	 */
	protected abstract String[] getInformationKeys(Object value);

	protected abstract String[] getInformationValues(Object value);

	/**
	 * Returns the value a data column sorts by. It may return null, which sorts first in ascending
	 * order.
	 */
	protected abstract Comparable getComparisonValue(int column, Object object);

	protected abstract String[] getColumnsTitle();

	/**
	 * The returned value is drawn by CellRenderer: an Icon, an {Icon, text} pair, a Date, or any
	 * other object through toString.
	 */
	protected abstract Object getObjectValue(Object value, int column);

	/**
	 * Called by refresh only with non-empty search text, exactly as typed.
	 */
	protected abstract boolean matchSearch(Object value, String searchText);

	/**
	 * Stores a value edited in an editable cell.
	 */
	protected void setObjectValue(Object value, int column, Object columnValue) {
	}

	/**
	 * The column is a data-column index; the check column is not counted.
	 */
	protected boolean isTableCellEditable(Object value, int column) {
		return false;
	}

	public void setShowSelectionCheckBox(boolean show) {
		if (showCheckBox != show) {
			showCheckBox = show;
			model().fireTableStructureChanged();
			if (show) {
				// Caps the new check column at 24 pixels. Hiding the boxes rebuilds the columns
				// without that column.
				mainTable.getColumnModel().getColumn(0).setMaxWidth(24);
			}
		}
	}

	public void setAllowsMultiselection(boolean allows) {
		mainTable.getSelectionModel().setSelectionMode(allows ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
				: ListSelectionModel.SINGLE_SELECTION);
	}

	public void addListPanelListener(ListPanelListener listener) {
		listeners.add(ListPanelListener.class, listener);
	}

	public void setElements(Collection elements) {
		this.elements.clear();
		if (elements != null) {
			this.elements.addAll(elements);
		}
		// A null collection empties the panel. Ticks on elements no longer present are dropped, so
		// getSelectedElements does not return them.
		checked.retainAll(this.elements);
		refresh();
	}

	public Collection getElements() {
		return new ArrayList<Object>(elements);
	}

	public void addElement(Object element, boolean allowsDuplicate) {
		// The duplicate test uses equals; with allowsDuplicate, the same element can fill several
		// rows.
		if (allowsDuplicate || !elements.contains(element)) {
			elements.add(element);
			refresh();
		}
	}

	public void removeElement(Object element) {
		// Only the first equal element is removed from the list, but its tick is cleared, since
		// checked holds each element once.
		elements.remove(element);
		checked.remove(element);
		refresh();
	}

	/**
	 * The checked elements when the check boxes are shown, else the elements of the selected rows.
	 */
	public Collection getSelectedElements() {
		if (showCheckBox) {
			return new ArrayList<Object>(checked);
		}
		List<Object> selected = new ArrayList<Object>();
		for (int row : mainTable.getSelectedRows()) {
			// Selected view rows are mapped to model rows before indexing rows, which is in model
			// order.
			selected.add(rows.get(mainTable.convertRowIndexToModel(row)));
		}
		return selected;
	}

	public Object getSelectedElement() {
		int row = mainTable.getSelectedRow();
		return row < 0 ? null : rows.get(mainTable.convertRowIndexToModel(row));
	}

	public void setFilterPanelVisible(boolean visible) {
		filterPanel.setVisible(visible);
	}

	public void setAccesoryComponent(JComponent component) {
		topPanel.add(component, BorderLayout.EAST);
		revalidate();
	}

	private void sortBy(int column) {
		// Clicking the ascending sort column flips it to descending; any other click sorts
		// ascending. For example, column 1 ascending, then click 1 gives descending, click 1 again
		// gives ascending, and click 2 sorts ascending by 2.
		sortMode = column == columnSort && sortMode == 1 ? -1 : 1;
		columnSort = column;
		refresh();
	}

	/**
	 * Filters the elements by the search text and sorts them into the rows, keeping the selection.
	 */
	@SuppressWarnings("unchecked")
	private void refresh() {
		// The selection is taken before rows change, because afterwards the row indexes point at
		// other elements. Ticks live in checked and need no saving.
		Collection<?> selected = showCheckBox ? null : getSelectedElements();
		String search = searchField.getText();
		rows.clear();
		for (Object element : elements) {
			// An empty search keeps every element.
			if (search.isEmpty() || matchSearch(element, search)) {
				rows.add(element);
			}
		}
		if (sortMode != 0) {
			rows.sort((a, b) -> {
				Comparable ca = getComparisonValue(columnSort, a);
				Comparable cb = getComparisonValue(columnSort, b);
				// Nulls sort first in ascending order: null against null gives 0, null against a
				// value gives 0 - 1 = -1, and a value against null gives 1. Two Strings compare
				// ignoring case; any other pair uses compareTo and so must be mutually comparable.
				int c = ca == null || cb == null ? (ca == null ? 0 : 1) - (cb == null ? 0 : 1)
						: ca instanceof String && cb instanceof String ? ((String) ca).compareToIgnoreCase((String) cb)
						: ca.compareTo(cb);
				// Multiplying by -1 reverses the whole order, so nulls come last when descending.
				return c * sortMode;
			});
		}
		// JTable clears its selection on a full data change, which is why the saved selection is
		// reapplied after this call.
		model().fireTableDataChanged();
		if (selected != null) {
			for (int i = 0; i < rows.size(); i++) {
				// Matched with equals, so every row equal to a previously selected element is
				// selected again; each addition notifies the listeners.
				if (selected.contains(rows.get(i))) {
					mainTable.addRowSelectionInterval(i, i);
				}
			}
		}
	}

	private void fireSelectionChanged() {
		ListPanelEvent event = new ListPanelEvent(this);
		for (ListPanelListener l : listeners.getListeners(ListPanelListener.class)) {
			l.listPanelSelectionChanged(event);
		}
	}

	private DefaultTableModel model() {
		return (DefaultTableModel) mainTable.getModel();
	}

	/**
	 * The rows' values, asked from the subclass each time a cell is drawn.
	 */
	private class ListModel extends DefaultTableModel {
		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount() {
			return rows == null ? 0 : rows.size();
		}

		@Override
		public int getColumnCount() {
			// Adds one leading column while check boxes are shown.
			return titles == null ? 0 : titles.length + (showCheckBox ? 1 : 0);
		}

		@Override
		public String getColumnName(int column) {
			// The check column has a blank title, and the data titles shift right by one.
			return showCheckBox ? (column == 0 ? " " : titles[column - 1]) : titles[column];
		}

		@Override
		public Class<?> getColumnClass(int column) {
			// The Boolean class makes JTable draw and edit column 0 with its check-box renderer
			// and editor.
			return showCheckBox && column == 0 ? Boolean.class : Object.class;
		}

		@Override
		public Object getValueAt(int row, int column) {
			Object element = rows.get(row);
			if (showCheckBox) {
				// Column 0 shows whether the element is ticked; other columns are asked from the
				// subclass with the index lowered by one.
				return column == 0 ? Boolean.valueOf(checked.contains(element)) : getObjectValue(element, column - 1);
			}
			return getObjectValue(element, column);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			if (showCheckBox) {
				// The check column is always editable, which is how a click ticks a box.
				return column == 0 || isTableCellEditable(rows.get(row), column - 1);
			}
			return isTableCellEditable(rows.get(row), column);
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			Object element = rows.get(row);
			if (showCheckBox && column == 0) {
				// Only Boolean.TRUE ticks the element; any other value, including null, unticks
				// it.
				if (Boolean.TRUE.equals(value)) {
					checked.add(element);
				} else {
					checked.remove(element);
				}
			} else {
				setObjectValue(element, showCheckBox ? column - 1 : column, value);
			}
			fireTableRowsUpdated(row, row);
			// Listeners are told even for a tick, because a tick changes getSelectedElements
			// without any change to the row selection.
			fireSelectionChanged();
		}
	}

	/**
	 * Draws icon and text pairs, icons, dates and text; the row's information is its tooltip.
	 */
	private class CellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			// The superclass is given null so it sets the colours and border for the selection and
			// focus state with empty text; the text and icon are then set from the cell value.
			super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
			Icon icon = null;
			String text = "";
			// A two-element array is read as icon, then text; its element 0 must be an Icon or
			// null, or the cast fails.
			if (value instanceof Object[] && ((Object[]) value).length == 2) {
				icon = (Icon) ((Object[]) value)[0];
				text = String.valueOf(((Object[]) value)[1]);
			} else if (value instanceof Icon) {
				icon = (Icon) value;
			} else if (value instanceof Date) {
				text = TimeHelper.formatDate((Date) value);
			} else if (value != null) {
				text = value.toString();
			}
			setIcon(icon);
			setText(text);
			// The view row is mapped to the model row before the element is looked up for its
			// tooltip.
			Object element = rows.get(table.convertRowIndexToModel(row));
			String[] keys = getInformationKeys(element);
			String[] values = getInformationValues(element);
			StringBuilder tip = new StringBuilder();
			// Pairs keys with values up to the shorter array; null arrays or no pairs give no
			// tooltip. For example, keys {"Name", "State"} and values {"x", "running"} give
			// "<html>Name: x<br>State: running".
			for (int i = 0; keys != null && values != null && i < Math.min(keys.length, values.length); i++) {
				tip.append(tip.length() == 0 ? "<html>" : "<br>").append(keys[i]).append(": ").append(values[i]);
			}
			setToolTipText(tip.length() == 0 ? null : tip.toString());
			return this;
		}
	}
}
