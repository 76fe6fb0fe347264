/*
 * Supplies the tree view that browses server inventory: plug-in modules that have an inventory at
 * the top, then the finder results each module or object reports as its "CHILDREN" relation. The
 * static factory builds the tree, wires one controller per node type and an identity comparator,
 * and passes in this adapter. The tree then calls back into the adapter for children, titles,
 * icons and leaf tests, and each of these queries the server through the factory of the stored
 * server object. Errors are turned into exception nodes whose only child is their cause, so
 * failures show in the tree instead of being thrown.
 */
package ch.dunes.vso.app.views;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.state.StateIcon;
import ch.dunes.gui.viewer.ViewerComparisonAdaptor;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.tree.ViewerViewTree;
import ch.dunes.gui.viewer.tree.ViewerViewTreeAdapter;
import ch.dunes.gui.viewer.tree.ViewerViewTreePath;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKTypeDescription;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeResolver;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;
import ch.dunes.util.ObjectCompare;
import ch.dunes.vso.app.controller.Controller_FinderResult;
import ch.dunes.vso.app.controller.Controller_ModuleInfo;
import ch.dunes.vso.app.finder.FinderListPanel;
import ch.dunes.vso.app.sdk.ModuleInfoHelper;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;

import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * Tree adapter that displays the inventory objects ({@link ModuleInfo} and {@link FinderResult}).
 */
public class InventoryViewerView implements ViewerViewTreeAdapter {

	private static Localizator _localizator = new Localizator(PackageViewerView.class.getClassLoader(),
			"ch/dunes/vso/app/resources/VSO");
	private static Icon _viewIconBig = UIUtils.getIconImage(FinderListPanel.class, "/ch/dunes/gui/graphics/icons/inventory_32x32.png");
	private static Icon _viewIconSmall = UIUtils.getIconImage(FinderListPanel.class, "/ch/dunes/gui/graphics/icons/Inventory-plugin24x.png");
	private static Icon _errorIcon = UIUtils.getIconImage(FinderListPanel.class, "/ch/dunes/gui/graphics/icons/state_error.png");

	private ServerDunesObject serverObject;
    private ViewerPane viewerPane;
    private Object rootObject;
    private boolean browsingMode;
    private List<Class<? extends Object>> supportedTypes = new ArrayList<>();

    /**
     * Creates an inventory viewer view.
     *
     * @param viewerPane viewer that holds this browse view, may be <code>null</code>
     * @param rootObject the server object, must be a {@link ServerDunesObject}
     * @param executor a executor service which shall execute computation for this view
     * @return tree view
     */
    public static ViewerViewTree createViewerView(ViewerPane viewerPane, Object rootObject, ExecutorService executor) {
        // The constructor runs before anything else here and throws IllegalArgumentException
        // unless the root is a ServerDunesObject, so the casts below cannot fail.
        ViewerViewTree view = new InventoryViewerViewTree("inventory", _localizator, new InventoryViewerView(viewerPane, rootObject), executor);
		view.setIcon(_viewIconBig);
		view.setSmallIcon(_viewIconSmall);

		// The action map stays null when there is no viewer pane, and the controllers receive it
		// as it is.
		ActionMap actionMap = null;			
		if (viewerPane != null) 
			actionMap = viewerPane.getActionMap(); 

		view.registerController(FinderResult.class, new Controller_FinderResult(_localizator, actionMap, (ServerDunesObject) rootObject));
		view.registerController(ModuleInfo.class, new Controller_ModuleInfo(_localizator, actionMap, (ServerDunesObject) rootObject));
		view.registerController(Exception.class, new Controller_Exception());
		view.registerController(NotFoundObject.class, new Controller_NotFound());

		// Returns 1 when both objects are the same item, -1 when they are different items of the
		// same kind, and 0 when the pair is not one this comparator decides. Finder results match
		// by dunes id and modules match by module name, so a reloaded copy counts as the same
		// node.
		view.setViewerComparisonAdaptor(new ViewerComparisonAdaptor() {
            @Override
            public int isSameObject(Object currentObject, Object newObject) {
                if (currentObject instanceof FinderResult && newObject instanceof FinderResult) {
                    FinderResult frA = (FinderResult) currentObject;
                    FinderResult frB = (FinderResult) newObject;
                    return ObjectCompare.equals(frA.getDunesId(), frB.getDunesId()) ? 1 : -1;
                }

                if (currentObject instanceof ModuleInfo && newObject instanceof ModuleInfo) {
                    ModuleInfo miA = (ModuleInfo) currentObject;
                    ModuleInfo miB = (ModuleInfo) newObject;
                    return ObjectCompare.equals(miA.getModuleName(), miB.getModuleName()) ? 1 : -1;

                }

                return 0;
            }

        });

		return view;
	}

    /**
     * The supported types are matched by exact class in supportsObjectsOfType, so subclasses of
     * these four are not covered.
     */
    private InventoryViewerView(ViewerPane viewerPane, Object rootObject) {
        supportedTypes.add(ServerDunesObject.class);
        supportedTypes.add(FinderResult.class);
        supportedTypes.add(ModuleInfo.class);
        supportedTypes.add(TypeConverter.NullObject.class);

        this.viewerPane = viewerPane;
		if (rootObject instanceof ServerDunesObject) {
			this.serverObject = (ServerDunesObject) rootObject;
		} else {
			throw new IllegalArgumentException("root object must be of class : " + ServerDunesObject.class);
		}
	}

	/**
	 * Same as the two-argument constructor with no viewer pane.
	 */
	private InventoryViewerView(Object rootObject) {
        this(null, rootObject);
	}

	/**
	 * Returns null for any parent type not handled below, including a NullObject.
	 */
	public List getChildren(Object parent) {
		if (parent instanceof ModuleInfo) {
			try {
				ModuleInfo info = (ModuleInfo) parent;
				// A module's top-level children are found by asking for the relation on the type
				// "<moduleName>:" with a null id; module "Alpha" queries type "Alpha:".
				String type = info.getModuleName() + ":";
				return getFactory().findRelation(type, null, "CHILDREN", ConvertorContext.REMOTE_CONTEXT);
			} catch (Exception e) {
				return VSOViewerHelper.childrenWithException(e);
			}
		} else if (parent instanceof FinderResult) {
			try {
				FinderResult fr = (FinderResult) parent;
				return getFactory().findRelation(fr.getType(), fr.getId(), "CHILDREN", ConvertorContext.REMOTE_CONTEXT);
			} catch (Exception e) {
				return VSOViewerHelper.childrenWithException(e);
			}
		} else if (parent instanceof Exception) {
			// An exception node has exactly one child, its cause, which may itself be an
			// exception; isLeaf treats a cause-less exception as a leaf, so expansion stops there.
			Vector v = new Vector(1);
			v.add(((Exception) parent).getCause());
			return v;
		} else if (parent == null) {
			// we need the root objects
			Vector v = new Vector();
            // if no root object was specified, show all modules with an inventory
			if (rootObject == null) {
				try {

					ModuleInfo[] infos = getFactory().getAllModuleInfo();
					// A null module array from the server yields an empty root list, not an error
					// node.
					if (infos != null) {
						for (int i = 0; i < infos.length; i++) {
							ModuleInfo info = infos[i];
							if (info.hasInventory()) {
								v.add(info);
							}
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					return VSOViewerHelper.childrenWithException(e);
				} catch (DunesServerException e) {
					e.printStackTrace();
					return VSOViewerHelper.childrenWithException(e);
				}
			} else {
				v.add(rootObject);
			}
			return v;
		}
		return null;
	}

	/**
	 * Falls through to the shared model info for any other type, such as objects inside a
	 * ServerDunesObject.
	 */
	public String getTitle(Object source) {
		if (source instanceof ModuleInfo) {
			return ((ModuleInfo) source).getModuleDisplayName();
		} else if (source instanceof SDKTypeDescription) {
			// A type description without a display name is shown by its raw type string.
			String title = ((SDKTypeDescription) source).getDisplayName();
			if (title == null) {
				title = ((SDKTypeDescription) source).getType();
			}
			return title;

		} else if (source instanceof FinderResult) {
			return ((FinderResult) source).getDisplayName();
		} else if (source instanceof Exception) {
			// a SDKFinderException with details shows its own message
			if (source instanceof SDKFinderException && (((SDKFinderException) source).getDetails() != null)) {
				return ((Exception) source).getMessage();
			} else {
				return "Error in plug-in";
			}
		} else if (source instanceof TypeConverter.NullObject) {
			return "Nothing to display";
		}
		return ModelObjectInfo.getSharedInfo().getDisplayableName(source);
	}

	/**
	 * Returns null for any type not listed, which leaves the icon choice to the tree.
	 */
	public Icon getIcon(Object source) {
		if (source instanceof ModuleInfo) {
			return ModuleInfoHelper.getModuleIcon((ModuleInfo) source);
		} else if (source instanceof FinderResult) {
			FinderResult fr = (FinderResult) source;
			Icon baseIcon = getIconForType(((FinderResult) source).getType());

			// get states of the FinderResult
			String state = fr.get("state");
			if (state != null) {
				return new StateIcon(baseIcon, state);
			}
			return baseIcon;

		} else if (source instanceof Exception) {
			return _errorIcon;
		}
		return null;
	}

	/**
	 * Resolves the type string to its module and asks that module for the icon stored under
	 * "type:<sdkType>". Any missing module name, unknown module or exception yields null, so a bad
	 * type gives a node without an icon instead of an error.
	 */
	private Icon getIconForType(String type) {
		try {
			TypeResolver resolver = new TypeResolver(type);
			String moduleName = resolver.getModuleName();
			if (moduleName == null) {
				return null;
			}
			ModuleInfo mi = getFactory().getModuleInfoForName(moduleName);

			if (mi == null) {
				return null;
			}

			String key = "type:" + resolver.getSdkType();

			return ModuleInfoHelper.getModulIconForName(mi, key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The answer is worked out for each node, and a FinderResult costs one server round trip.
	 */
	public boolean isLeaf(Object source) {
		if (source instanceof FinderResult) {
			FinderResult fr = (FinderResult) source;
			try {
				int ret = getFactory().hasChildrenInRelation(fr.getType(), fr.getId(), "CHILDREN");
				// The server returns -1 when the relation has no children, and any other value
				// means the node can expand.
				if (ret != -1) {
					return false;
				} else {
					return true;
				}
			} catch (Exception e) {
				// just be leaf
				return true;
			}
		} else if (source instanceof ModuleInfo) {
			// Modules are never leaves, so they can always be expanded even when the module has no
			// inventory objects.
			return false;
		} else if (source instanceof Exception) {
			return (((Exception) source).getCause() == null);
		} else if (source instanceof TypeConverter.NullObject) {
			return true;
		}
		// Unknown types, including the server root, are treated as expandable.
		return false;
	}

	/**
	 * No menu is offered in browsing mode or when the view has no viewer pane to build one.
	 */
	public JPopupMenu getContextualMenu(Object source) {
        if (isBrowsingMode()) {
            return null;
        }

        if (viewerPane == null) {
            return null;
        }

        return viewerPane.getContextualMenuForObject(source);
	}

	public ViewerViewTreePath dataPathForObject(Object object) {
        return DataPathHelper.dataPathForObject(object);
	}

	/**
	 * serverObject is always set once construction succeeds, so this only fails if the factory is
	 * not an IVSOFactoryClient.
	 */
	protected IVSOFactoryClient getFactory() {
		return (IVSOFactoryClient) serverObject.getFactory();
	}

	/**
	 * Adds server-side cache invalidation to the standard refresh actions before the base tree
	 * reloads its nodes.
	 */
	public static class InventoryViewerViewTree extends ViewerViewTree {

		public InventoryViewerViewTree(String name, Localizator localizator, ViewerViewTreeAdapter adapter,
				ExecutorService executor) {
			super(name, localizator, adapter, executor);
		}

		/**
		 * Each inventory plug-in is invalidated on the server one by one, and a failure for one
		 * module does not stop the others. Any error, even in listing the modules, is ignored so
		 * that the local refresh in super.invalidateAll still runs.
		 */
		public void invalidateAll() {
			InventoryViewerView view = (InventoryViewerView) this.getAdapter();
			IVSOFactoryClient factory = view.getFactory();
			try {
				ModuleInfo[] infos = factory.getAllModuleInfo();
				for (int i = 0; i < infos.length; i++) {
					ModuleInfo info = infos[i];
					if (info.hasInventory()) {
						try {
							factory.invalidateSDKPlugin(info.getModuleName());
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception e1) {
			}
			super.invalidateAll();
		}

		public void invalidateSelection() {
			InventoryViewerView view = (InventoryViewerView) this.getAdapter();
			IVSOFactoryClient factory = view.getFactory();
			try {
				Object obj = getSelectedObject();
				if (obj instanceof FinderResult) {
					FinderResult fr = (FinderResult) obj;
					// The server cache entry is dropped first so that findForId returns fresh
					// data, which then replaces the selected node's user object before the base
					// class refreshes it.
					factory.invalidateSDKObject(fr.getType(), fr.getId());
					// reload the invalidated object into the selected node
					FinderResult newObject = (FinderResult) factory.findForId(fr.getType(), fr.getId(),
							ConvertorContext.REMOTE_CONTEXT);
					getSelectedNode().setUserObject(newObject);
				} else if (obj instanceof ModuleInfo) {
					// Selecting a module invalidates that whole plug-in's cache.
					factory.invalidateSDKPlugin(((ModuleInfo) obj).getModuleName());
				}
			} catch (Exception e1) {
			}
			super.invalidateSelection();
		}

		/**
		 * The caller's flag is ignored: lookups never load parents that are not yet loaded, so a
		 * search never triggers remote child queries.
		 */
		public LocalNode getFirstNodeForObject(Object object, boolean shouldLoadNonLoadedParent) {
			return super.getFirstNodeForObject(object, false);
		}

	}

	public Object getRootObject() {
		return rootObject;
	}

	public void setRootObject(Object rootObject) {
		this.rootObject = rootObject;
	}

	/**
	 * This view adds no menu items and no toolbar of its own.
	 */
	public JComponent[] getViewerMenuItems() {
		return null;
	}

	public JToolBar getViewerToolBar() {
		return null;
	}

	/**
	 * Browsing mode only turns off the contextual menu in this class.
	 */
	public boolean isBrowsingMode() {
		return browsingMode;
	}

	public void setBrowsingMode(boolean browsingMode) {
		this.browsingMode = browsingMode;
	}

	/**
	 * Module nodes are not loaded on selection, while every other node is.
	 */
	public boolean shouldLoadNodeOnSelect(ViewerViewTree.LocalNode node) {
        return !(node.getDataObject() instanceof ModuleInfo);
	}

	/**
	 * Left empty, so this adapter holds no cached child data to drop.
	 */
	public void invalidateChildData(Object parent) {

	}

    public boolean supportsObjectsOfType(Class<? extends Object> clazz) {
        return supportedTypes.contains(clazz);
    }

    /**
     * Every parent and child pair is accepted, so placement checks rest on the tree.
     */
    public boolean canHaveChild(Object parent, Object child) {
        return true;
    }

    /**
     * Auto-selection never expands the selected node.
     */
    public boolean expandOnAutoSelection() {
        return false;
    }

}
