/*
 * Supplies the tree adapter for the configuration viewer: a server node, its category hierarchy
 * and the configuration elements inside. A null node yields a one-item list holding the server,
 * the server yields its root categories, and each category yields its subcategories followed by
 * its elements. Whether a category is a leaf is asked of the server's factory as a child count
 * rather than by listing children. The viewer factory registers a controller per node type, while
 * the chooser factory passes no pane and registers none, so its contextual menus are null.
 */
package ch.dunes.vso.app.views;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.viewer.ViewerComparisonAdaptor;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.gui.viewer.tree.ViewerViewTree;
import ch.dunes.gui.viewer.tree.ViewerViewTreeAdapter;
import ch.dunes.gui.viewer.tree.ViewerViewTreePath;
import ch.dunes.model.IModelObject;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.util.Localizator;
import ch.dunes.util.ObjectCompare;
import ch.dunes.vso.app.controller.Controller_ConfigurationElement;
import ch.dunes.vso.app.controller.Controller_ConfigurationElementCategory;
import ch.dunes.vso.app.controller.Controller_Root_ConfigurationElement;
import ch.dunes.vso.app.finder.FinderListPanel;
import ch.dunes.vso.state.ConfigurationElementStateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class ConfigurationViewerView
	implements 
		ViewerViewTreeAdapter {
	
    
  	private static Localizator _localizator = new Localizator(PackageViewerView.class.getClassLoader(),
															  "ch/dunes/vso/app/resources/VSO");
    
    private static Icon _viewIconBig = UIUtils.getIconImage( FinderListPanel.class, "/ch/dunes/gui/graphics/icons/configurations_32x32.png");
    private static Icon _viewIconSmall = UIUtils.getIconImage( FinderListPanel.class, "/ch/dunes/gui/graphics/icons/Config-element24x.png");
    private static Icon _serverIcon = UIUtils.getIconImage( FinderListPanel.class, "/ch/dunes/gui/graphics/icons/vmoTreeRoot_16x16.png");
    private static Icon icon_configurationElementGroup = UIUtils.getIconImage( FinderListPanel.class, "/ch/dunes/gui/graphics/ui/icons/folder-closed.png");
	    
    private ServerDunesObject serverObject;
    private ViewerPane viewerPane;
    
    
    /**
     * Filled in the constructor; supportsObjectsOfType matches by exact class, so subclasses of
     * these three types are not accepted.
     */
    private List<Class<? extends Object>> supportedTypes = new ArrayList<Class<? extends Object>>();



    /**
     * Create a new viewer view for configurations.
     * 
     * @param viewerPane The viewer pane.
     * @param root The root object.
     * @param service The executor service for the viewer pane to do the fetching on.
     * @return The created view.
     */
    public static ViewerViewTree createViewerView( ViewerPane viewerPane, Object root, ExecutorService service ) {
    	// The adapter is built inline, since unlike the table adapter it keeps no reference back
    	// to its view.
    	ViewerViewTree view = new ViewerViewTree( "configuration", _localizator, new ConfigurationViewerView( viewerPane, root), service);
    	view.setIcon( _viewIconBig);
    	view.setSmallIcon( _viewIconSmall);
    	
    	view.registerController( ConfigurationElement.class, new Controller_ConfigurationElement( _localizator, viewerPane.getActionMap(), service));
    	view.registerController( ConfigurationElementCategory.class, new Controller_ConfigurationElementCategory( _localizator, viewerPane.getActionMap(), service));
    	// The server node's controller, unlike the other two, is built without the executor
    	// service.
    	view.registerController( ServerDunesObject.class, new Controller_Root_ConfigurationElement( _localizator, viewerPane.getActionMap()));

    	
    	// Model objects are the same (1) when their ids are equal and different (-1) otherwise; 0
    	// is returned when either side is not an IModelObject.
    	view.setViewerComparisonAdaptor(new ViewerComparisonAdaptor() {
    		public int isSameObject(Object first, Object second) {
    			if (first instanceof IModelObject && second instanceof IModelObject) {
    				IModelObject frA = (IModelObject)first;
    				IModelObject frB = (IModelObject)second;
    				return ObjectCompare.equals(frA.getId(), frB.getId()) ? 1 : -1;
    			}
    			return 0;
    		}
    	});
    	
    	return view;
    }
    
    
    /**
     * Create a new chooser view for configurations, without a viewer pane.
     * 
     * @param root The root object.
     * @param service The executor service for the view to do the fetching on.
     * @return The created view.
     */
    public static ViewerView createChooserView( ServerDunesObject root, ExecutorService service ) {
    	// No controllers are registered here, and the adapter has a null pane.
    	ViewerViewTree view = new ViewerViewTree( "configuration", _localizator, new ConfigurationViewerView(  root), service);
    	view.setIcon( _viewIconBig);
    	view.setSmallIcon( _viewIconSmall);
    	
    	// Same id-based rule as the viewer factory: 1 for equal ids, -1 otherwise, 0 when either
    	// side is not an IModelObject.
    	view.setViewerComparisonAdaptor(new ViewerComparisonAdaptor() {
    		public int isSameObject(Object first, Object second) {
    			if (first instanceof IModelObject && second instanceof IModelObject) {
    				IModelObject frA = (IModelObject)first;
    				IModelObject frB = (IModelObject)second;
    				return ObjectCompare.equals(frA.getId(), frB.getId()) ? 1 : -1;
    			}
    			return 0;
    		}
    	});
    	
    	return view;
    }


    private ConfigurationViewerView ( ViewerPane viewerPane, Object rootObject ) {
    	super( );
    	// Types are registered before the root check, which throws IllegalArgumentException for
    	// any root that is not a ServerDunesObject.
    	supportedTypes.add(ServerDunesObject.class);
	    supportedTypes.add(ConfigurationElementCategory.class);
	    supportedTypes.add(ConfigurationElement.class);

    	this.viewerPane = viewerPane;
    	if (rootObject instanceof ServerDunesObject) {
    		this.serverObject = (ServerDunesObject)rootObject;
    	}
    	else {
    		throw new IllegalArgumentException( "root object must be of class : " + ServerDunesObject.class);
    	}
    }

    private ConfigurationViewerView ( Object rootObject ) {
    		// A null pane makes getContextualMenu return null for every node.
    		this( null, rootObject);
    }


    public JComponent[] getViewerMenuItems( ) {
        // This view has no viewer menu items.
        return null;
    }


    public JToolBar getViewerToolBar( ) {
        // This view has no toolbar.
        return null;
    }


    public boolean canHaveChild( Object nodeData, Object proposedChild ) {
        // Any child is accepted under any node.
        return true;
    }


    /**
     * For example, a category with 2 subcategories and 3 elements gives 5 children, subcategories
     * first; node types other than those tested give null.
     */
    public List getChildren( Object nodeData ) {
    	
    	if (nodeData instanceof ServerDunesObject) {
    		return new Vector( ((ServerDunesObject)nodeData).getRootConfigurationElementCategorys());
    	}
    	
    	if (nodeData instanceof ConfigurationElementCategory) {
    		Vector result = new Vector();
    		result.addAll(((ConfigurationElementCategory)nodeData).getConfigurationElementCategorys());
    		result.addAll(((ConfigurationElementCategory)nodeData).getConfigurationElements());
    		return result;
    	}
    	
    	if (nodeData == null) {
    		Vector v = new Vector(1);
    		v.add(serverObject);
    		return v;
    	}

    	return null;
    }


    /**
     * The server uses its own display name; every other node goes through the shared
     * ModelObjectInfo.
     */
    public String getTitle( Object nodeData ) {
    	
    	if (nodeData instanceof ServerDunesObject) {
    		return ((ServerDunesObject)nodeData).getDisplayName();
    	}
    	
    	return ModelObjectInfo.getSharedInfo().getDisplayableName( nodeData);
    }


    /**
     * Elements take a state-dependent icon, categories always the closed folder, the server its
     * root icon, and anything else null.
     */
    public Icon getIcon( Object nodeData ) {

    	if (nodeData instanceof ConfigurationElement) {
    		return ConfigurationElementStateHelper.getIcon((ConfigurationElement)nodeData, true);
    	} 
    	if (nodeData instanceof ConfigurationElementCategory) {
    		// TODO: test for children
    		
    		return icon_configurationElementGroup;
    	}
    	if (nodeData instanceof ServerDunesObject) {
    		return _serverIcon;
    	}
    	
        return null;
    }


    /**
     * Elements are always leaves, categories only when the factory counts zero children, and the
     * server and any other type never.
     */
    public boolean isLeaf(Object nodeData) {

    	if (nodeData instanceof ConfigurationElement) {
    		return true;
    	}
    	
    	if (nodeData instanceof ConfigurationElementCategory) {
    		try {
				return serverObject.getFactory().getChildsCountForConfigurationElementCategory(((ConfigurationElementCategory)nodeData)) == 0;
			} catch (Exception e) {
				// Any failure leaves the category expandable instead of hiding children it might
				// have.
				return false;
			}
    	}
    	
		return false;
	}
    
    
    /**
     * Chooser views have no pane, so they show no contextual menu.
     */
    public JPopupMenu getContextualMenu( Object source ) {
        if (viewerPane == null) {
            return null;
        }
        return viewerPane.getContextualMenuForObject( source);
    }


    public ViewerViewTreePath dataPathForObject( Object object ) {
    	// Path building is delegated to DataPathHelper for every object.
    	return DataPathHelper.dataPathForObject( object);
    }
    
    
    /**
     * Only categories are reloaded, each given the server's current root categories; other nodes
     * are left as they are.
     */
    public void invalidateChildData( Object nodeData) {
    	if (nodeData instanceof ConfigurationElementCategory) {
    		((ConfigurationElementCategory)nodeData).reload(serverObject.getRootConfigurationElementCategorys());
    	}
    }
    
    
    public boolean shouldLoadNodeOnSelect( ViewerViewTree.LocalNode node) {
    	// always load the node on selection
    	return true;
    }
    

    
    public boolean supportsObjectsOfType(Class<? extends Object> clazz) {
    	// Compared through List.contains on Class objects, so only the three registered classes
    	// return true.
    	return supportedTypes.contains(clazz);
	}
    
    
    public boolean expandOnAutoSelection() {
		// Returns true for every auto-selection.
		return true;
	}


}
