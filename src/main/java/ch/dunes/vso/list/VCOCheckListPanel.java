/*
 * Lists versionable elements in a three-column table: an editable check box, an icon paired with a
 * title, and a location path. Checking or unchecking a row goes through setObjectValue, which adds
 * the element to the selectedElement list or removes it. getObjectValue reads that same list back
 * to draw each box. getSelectedElements and getSelectedElementsCount expose that list. Icons and
 * locations are picked per element type through instanceof chains, and titles come from
 * ModelObjectInfo for display, sorting and search.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.UIUtils;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.authorization.AuthorizationReference;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.task.Task;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.vso.app.finder.FinderListPanel;
import ch.dunes.vso.state.ConfigurationElementStateHelper;
import ch.dunes.vso.state.PolicyStateHelper;
import ch.dunes.vso.state.PolicyTemplateStateHelper;
import ch.dunes.vso.state.ResourceElementStateHelper;
import ch.dunes.vso.state.ScriptModuleStateHelper;
import ch.dunes.vso.state.TaskStateHelper;
import ch.dunes.vso.state.WorkflowStateHelper;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public class VCOCheckListPanel extends GenericListPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Fallback icon for any value that matches none of the types in getIconValue.
     */
    private static Icon emptyIcon = UIUtils
	    .getIconImage(PolicyStateHelper.class, "/ch/dunes/gui/graphics/icons/blank_16x16.png");
    private static Icon icon_workflowGroup = UIUtils.getIconImage(FinderListPanel.class,
	    "/ch/dunes/gui/graphics/ui/icons/folder-closed.png");

    private static Icon icon_scriptModuleGroup = UIUtils.getIconImage(FinderListPanel.class,
	    "/ch/dunes/gui/graphics/ui/icons/folder-closed.png");

    private static Icon icon_server = UIUtils.getIconImage(FinderListPanel.class,
	    "/ch/dunes/gui/graphics/icons/server_16x16.png");

    private static Icon icon_package = UIUtils.getIconImage(FinderListPanel.class,
	    "/ch/dunes/gui/graphics/icons/Package16x.png");

    private static Icon icon_policyTemplateGroup = UIUtils.getIconImage(FinderListPanel.class,
	    "/ch/dunes/gui/graphics/ui/icons/folder-closed.png");

    private static Icon icon_authorizationElement = UIUtils
	    .getIconImage(FinderListPanel.class,
		    "/ch/dunes/gui/graphics/icons/User-authorization16x.png");

    private static Icon icon_authorizationReference = UIUtils
	    .getIconImage(FinderListPanel.class,
		    "/ch/dunes/gui/graphics/icons/authorizationReference_16x16.png");

    private static Icon icon_resourceElementCategory = UIUtils.getIconImage(FinderListPanel.class,
	    "/ch/dunes/gui/graphics/ui/icons/folder-closed.png");

    /**
     * The one record of which rows are checked; the table model itself keeps no check state.
     */
    private Collection<IVersionable> selectedElement = new ArrayList<IVersionable>();

    public VCOCheckListPanel() {

	JCheckBox cb = new JCheckBox();
	int size = 20;
	cb.setOpaque(false);
	// After the editor's box toggles, the selected row is reported as updated so its cells are
	// redrawn with the new value.
	cb.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		int row = mainTable.getSelectedRow();
		((DefaultTableModel) mainTable.getModel()).fireTableRowsUpdated(row, row);
	    }
	});
	DefaultCellEditor checkEditor = new DefaultCellEditor(cb);

	mainTable.getColumnModel().getColumn(0).setCellRenderer(new CheckBoxRenderer());
	mainTable.getColumnModel().getColumn(0).setCellEditor(checkEditor);
	// Equal min and max widths of 20 pin the check box column to that width.
	mainTable.getColumnModel().getColumn(0).setMaxWidth(size);
	mainTable.getColumnModel().getColumn(0).setMinWidth(size);
    }

    @Override
    protected String[] getInformationKeys(Object value) {
	return new String[] { _localizator.getResourceString("ELEMENT") };
    }

    @Override
    protected String[] getInformationValues(Object value) {
	// Joins location and title, for example "Library/Tools / My workflow"; types without a
	// location give " / My workflow".
	return new String[] { getLocation(value) + " / " + getTitle(value) };
    }

    @Override
    protected Comparable<?> getComparisonValue(int column, Object object) {
	// The column is ignored, so every column sorts by display title.
	return getTitle(object);
    }

    @Override
    protected String[] getColumnsTitle() {
	return new String[] { " ", _localizator.getResourceString("ELEMENT"),
		_localizator.getResourceString("LOCATION") };
    }

    @Override
    protected Object getObjectValue(Object value, int column) {

	if (column == 0) {
	    // Membership is tested with contains, which uses the elements' equals.
	    if (selectedElement.contains(value)) {
		return new Boolean(true);
	    } else {
		return new Boolean(false);
	    }
	}

	if (column == 1) {
	    // Column 1 carries an icon and a title together in an Object array, which the column's
	    // renderer must unpack.
	    return new Object[] { VCOCheckListPanel.getIconValue(value), getTitle(value) };
	}
	if (column == 2) {
	    return new String(getLocation(value));
	}

	return null;
    }

    protected void setObjectValue(Object element, int column, Object columnValue) {

	// Unboxes the editor's value, so columnValue must be a non-null Boolean; the cast requires
	// IVersionable elements.
	if (!(Boolean) columnValue) {
	    selectedElement.remove((IVersionable) element);
	} else {
	    selectedElement.add((IVersionable) element);
	}

    }

    @Override
    protected boolean matchSearch(Object value, String string) {
	String title = getTitle(value);
	// Case-insensitive substring match; for example "WORK" matches the title "My workflow".
	return (title.toLowerCase().indexOf(string.toLowerCase()) != -1);
    }

    protected boolean isTableCellEditable(Object object, int column) {
	// Only the check box column can be edited.
	if (column == 0) {
	    return true;
	}
	return false;
    }

    private String getTitle(Object value) {
	return ModelObjectInfo.getSharedInfo().getDisplayableName(value);
    }

    private String getLocation(Object value) {
	// Types not handled below, such as Policy or Task, keep the empty location.
	String location = "";
	if (value instanceof Workflow) {
	    location = ((Workflow) value).getCategoryPath();
	} else if (value instanceof ScriptModule) {
	    location = ((ScriptModule) value).getScriptModuleCategoryName();
	} else if (value instanceof PolicyTemplate) {
	    location = ((PolicyTemplate) value).getCategoryPath();
	} else if (value instanceof WorkflowCategory) {
	    location = ((WorkflowCategory) value).getPath();
	} else if (value instanceof PolicyTemplateCategory) {
	    location = ((PolicyTemplateCategory) value).getPath();
	} else if (value instanceof ResourceElement) {
	    location = ((ResourceElement) value).getCategoryPath();

	} else if (value instanceof ConfigurationElement) {
	    location = ((ConfigurationElement) value).getCategoryPath();
	} else if (value instanceof ResourceElementCategory) {
	    location = ((ResourceElementCategory) value).getPath();
	}
	return location;
    }

    public static Icon getIconValue(Object value) {
	Icon i = emptyIcon;

	// First match wins, so the order of the instanceof tests decides the icon for a value that
	// fits several types. Unmatched values get the blank icon.
	if (value instanceof Workflow) {
	    i = WorkflowStateHelper.getIcon((Workflow) value, false);
	} else if (value instanceof ScriptModule) {
	    i = ScriptModuleStateHelper.getIcon((ScriptModule) value, false);
	} else if (value instanceof Policy) {
	    i = PolicyStateHelper.getPolicyIcon((Policy) value, false);
	} else if (value instanceof PolicyTemplate) {
	    i = PolicyTemplateStateHelper.getIcon((PolicyTemplate) value, false);
	} else if (value instanceof WorkflowCategory) {
	    i = icon_workflowGroup;
	} else if (value instanceof ScriptModuleCategory) {
	    i = icon_scriptModuleGroup;
	} else if (value instanceof ServerDunesObject) {
	    i = icon_server;
	} else if (value instanceof ch.dunes.model.pkg.Package) {
	    i = icon_package;
	} else if (value instanceof PolicyTemplateCategory) {
	    i = icon_policyTemplateGroup;
	} else if (value instanceof Task) {
	    i = TaskStateHelper.getTaskIcon((Task) value);
	} else if (value instanceof ResourceElement) {
	    i = ResourceElementStateHelper.getIcon((ResourceElement) value, true);
	} else if (value instanceof ConfigurationElement) {
	    i = ConfigurationElementStateHelper.getIcon((ConfigurationElement) value, true);
	} else if (value instanceof AuthorizationElement) {
	    i = icon_authorizationElement;
	} else if (value instanceof AuthorizationReference) {
	    i = icon_authorizationReference;
	} else if (value instanceof ResourceElementCategory) {
	    i = icon_resourceElementCategory;
	}

	return i;
    }

    /**
     * One component is reused for every cell. A non-Boolean value leaves the box showing the
     * previous cell's state.
     */
    public static class CheckBoxRenderer extends JCheckBox implements TableCellRenderer {
	private static final long serialVersionUID = 1L;

	public CheckBoxRenderer() {
	    setOpaque(false);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
		boolean hasFocus, int row, int column) {
	    if (value instanceof Boolean) {
		setSelected((Boolean) value);
	    }
	    return this;
	}
    }

    @Override
    public Collection<IVersionable> getSelectedElements() {
	// Returns the live list rather than a copy, so changes made by a caller also change which rows
	// appear checked.
	return selectedElement;
    }

    public int getSelectedElementsCount() {
	return selectedElement.size();
    }
}
