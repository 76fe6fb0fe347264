/*
 * Turns model objects into the cells, icons, sort keys and search matches of a three-column list:
 * name, version and category. getObjectValue picks a cell by a column index that follows the order
 * of getColumnsTitle, and builds the name cell from getTitle plus the icon chosen by getIconValue.
 * Sorting and search both use the displayable name from the shared ModelObjectInfo, so they agree
 * with the text the name column shows. getIconValue is static, so other code can reuse the same
 * icon mapping without a panel instance.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.UIUtils;
import ch.dunes.model.IPackageable;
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
import ch.dunes.model.dunes.VersionableHelper;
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

import javax.swing.Icon;

/**
 * Extended implementation for VSO.
 * 
 * 
 */
public class VSOListPanel extends GenericListPanel {
    private static final long serialVersionUID = 1L;
    
    /**
     * Fallback icon that getIconValue returns for any object, including null, that matches none of
     * its type checks.
     */
    private static Icon emptyIcon = UIUtils.getIconImage(PolicyStateHelper.class, "/ch/dunes/gui/graphics/icons/blank_16x16.png"); 
    /**
     * Workflow, script module, policy template and resource element categories each load the same
     * closed-folder image into a field of their own.
     */
    private static Icon icon_workflowGroup = UIUtils.getIconImage(FinderListPanel.class, "/ch/dunes/gui/graphics/ui/icons/folder-closed.png"); 
    private static Icon icon_scriptModuleGroup = UIUtils.getIconImage(FinderListPanel.class, "/ch/dunes/gui/graphics/ui/icons/folder-closed.png"); 
    private static Icon icon_server = UIUtils.getIconImage(FinderListPanel.class, "/ch/dunes/gui/graphics/icons/server_16x16.png"); 
    private static Icon icon_package = UIUtils.getIconImage(FinderListPanel.class, "/ch/dunes/gui/graphics/icons/Package16x.png"); 
    private static Icon icon_policyTemplateGroup = UIUtils.getIconImage(FinderListPanel.class, "/ch/dunes/gui/graphics/ui/icons/folder-closed.png"); 
    private static Icon icon_authorizationElement = UIUtils.getIconImage(FinderListPanel.class, "/ch/dunes/gui/graphics/icons/User-authorization16x.png"); 
    private static Icon icon_authorizationReference = UIUtils.getIconImage(FinderListPanel.class, "/ch/dunes/gui/graphics/icons/authorizationReference_16x16.png");
    private static Icon icon_resourceElementCategory = UIUtils.getIconImage(FinderListPanel.class, "/ch/dunes/gui/graphics/ui/icons/folder-closed.png"); 
    
    /* (non-Javadoc)
     * @see ch.dunes.vso.list.GenericListPanel#getInformationKeys(Object)
     */
    @Override
    protected String[] getInformationKeys(Object value) {
        // No extra information entries are given for any object, whatever its type.
        return new String[0];
    }
    
    /* (non-Javadoc)
     * @see ch.dunes.vso.list.GenericListPanel#getInformationValues(Object)
     */
    @Override
    protected String[] getInformationValues(Object value) {
        // Empty like the keys, so keys and values stay the same length (zero).
        return new String[0];
    }

    /* (non-Javadoc)
     * @see ch.dunes.vso.list.GenericListPanel#getComparisonValue(int, Object)
     */
    @Override
    protected Comparable getComparisonValue(int column, Object object) {
        // The column is ignored: sorting on any column, including version or category, orders rows
        // by displayable name.
        return getTitle(object);
    }

    /* (non-Javadoc)
     * @see ch.dunes.vso.list.GenericListPanel#getColumnsTitle()
     */
    @Override
    protected String[] getColumnsTitle() {
        // Three titles, in the same order as the column indexes 0, 1 and 2 handled by
        // getObjectValue.
        return new String[] {
                _localizator.getResourceString("NAME_COLUMN"),                 
                _localizator.getResourceString("VERSION_COLUMN"),
                _localizator.getResourceString("CATEGORY_COLUMN") };
    }

    /* (non-Javadoc)
     * @see ch.dunes.vso.list.GenericListPanel#getObjectValue(Object, int)
     */
    @Override
    protected Object getObjectValue(Object value, int column) {
        switch (column) {
        case 0:
            {
                String objectName = getTitle(value);
                
                // Only these four types get the modified marker; the cast below relies on each of
                // them being an IVersionable, so a type added here that is not one would throw
                // ClassCastException.
                if (value instanceof Workflow || 
                        value instanceof ScriptModule ||
                        value instanceof ResourceElement ||
                        value instanceof PolicyTemplate) {
                    
                    if (VersionableHelper.isLocallyModified((IVersionable) value)) {
                        // For example a locally modified workflow named "Backup" shows as "Backup
                        // *"; sorting and search still use the plain name from getTitle.
                        objectName += " *";
                    }
                }
                // The name cell is a two-element array, icon first and text second, rather than a
                // plain string.
                return new Object[]{getIconValue(value), objectName};
            }
        case 1:
            return getVersion(value);
        case 2:
            return getCategoryDisplay(value);
        default:
            // Columns beyond the three titled ones have no value.
            return null;
        }
    }
    
    /* (non-Javadoc)
     * @see ch.dunes.vso.list.GenericListPanel#matchSearch(Object, String)
     */
    @Override
    protected boolean matchSearch(Object value, String searchText) {
        String title = getTitle(value);
        // Case-insensitive substring test: "mail" matches "Send Mail". An empty search text
        // matches every object, since indexOf of an empty string returns 0.
        return title.toLowerCase().indexOf(searchText.toLowerCase()) != -1;
    }

    private String getTitle(Object value) {
        return ModelObjectInfo.getSharedInfo().getDisplayableName(value);
    }
    
    
    /**
     * Yields the version text for packageable objects and an empty string for any other object.
     */
    private String getVersion(Object value) {
    	if (value instanceof IPackageable) {
    		return ((IPackageable)value).getVersion();
    	}
    	return "";
    }

    /**
     * Workflows, policy templates and resource elements show their category path, script modules
     * their category name; every other type, such as a policy or task, shows an empty string.
     */
    private String getCategoryDisplay(Object object) {
        String category = "";
        if (object instanceof Workflow) {
            category = ((Workflow) object).getCategoryPath();
        } else if (object instanceof ScriptModule) {
            category = ((ScriptModule) object).getScriptModuleCategoryName();
        } else if (object instanceof PolicyTemplate) {
            category = ((PolicyTemplate) object).getCategoryPath();
        } else if (object instanceof ResourceElement) {
            category = ((ResourceElement) object).getCategoryPath();
        }

        return category;
    }
    
    /**
     * Returns the icon shown for the given model object.
     */
    public static Icon getIconValue(Object value) {
        // The checks run in order and the first match wins, so an object of several listed types
        // gets the icon of the earliest; an unmatched or null value keeps the empty icon.
        Icon icon = emptyIcon;
        if (value instanceof Workflow) {
            // Versioned kinds take their icon from a state helper with a false flag, while
            // resource and configuration elements below pass true; categories, servers, packages
            // and authorization objects use the fixed icons loaded above.
            icon = WorkflowStateHelper.getIcon((Workflow) value, false);
            
        } else if (value instanceof ScriptModule) {
            icon = ScriptModuleStateHelper.getIcon((ScriptModule) value, false);
            
        } else if (value instanceof Policy) {
            icon = PolicyStateHelper.getPolicyIcon((Policy)value, false);
            
        } else if (value instanceof PolicyTemplate) {
            icon = PolicyTemplateStateHelper.getIcon((PolicyTemplate)value, false);
        
        } else if (value instanceof WorkflowCategory) {
            icon = icon_workflowGroup;
            
        } else if (value instanceof ScriptModuleCategory) {
            icon = icon_scriptModuleGroup;
            
        } else if (value instanceof ServerDunesObject) {
            icon = icon_server;
            
        } else if (value instanceof ch.dunes.model.pkg.Package) {
            icon = icon_package;
            
        } else if (value instanceof PolicyTemplateCategory) {
            icon = icon_policyTemplateGroup;
            
        } else if (value instanceof Task) {
            icon = TaskStateHelper.getTaskIcon((Task)value);
            
        } else if (value instanceof ResourceElement) {
            icon = ResourceElementStateHelper.getIcon((ResourceElement)value, true);
            
        } else if (value instanceof ConfigurationElement) {
            icon = ConfigurationElementStateHelper.getIcon((ConfigurationElement)value, true);
            
        } else if (value instanceof AuthorizationElement) {
            icon = icon_authorizationElement;
            
        } else if (value instanceof AuthorizationReference) {
            icon = icon_authorizationReference;
            
        } else if (value instanceof ResourceElementCategory) {
            icon = icon_resourceElementCategory;
            
        }
        
        return icon;
    }
}
