/*
 * Answers a ViewerViewTree's callbacks for a three-level tree: the single server object given as
 * root, its script module categories, and each category's script modules. Every callback answers
 * by the type of the source object. createViewerView builds the tree view, registers one
 * controller per level, and installs an adaptor that matches model objects by id. Tree paths for
 * selection are built by DataPathHelper.
 */
package ch.dunes.vso.app.views;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.viewer.ViewerComparisonAdaptor;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.tree.ViewerViewTree;
import ch.dunes.gui.viewer.tree.ViewerViewTreeAdapter;
import ch.dunes.gui.viewer.tree.ViewerViewTreePath;
import ch.dunes.model.IModelObject;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.util.Localizator;
import ch.dunes.util.ObjectCompare;
import ch.dunes.vso.app.controller.Controller_Root_ScriptModule;
import ch.dunes.vso.app.controller.Controller_ScriptModule;
import ch.dunes.vso.app.controller.Controller_ScriptModuleCategory;
import ch.dunes.vso.app.finder.FinderListPanel;
import ch.dunes.vso.state.ScriptModuleStateHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * Tree adapter of the action view ("action"): the server, its modules (script module
 * categories), and their actions (script modules).
 */
public class ScriptModuleView implements ViewerViewTreeAdapter {
	protected static Localizator _localizator = new Localizator(PackageViewerView.class.getClassLoader(),
			"ch/dunes/vso/app/resources/VSO");

	protected static Icon _viewIconBig = UIUtils.getIconImage(FinderListPanel.class,
			"/ch/dunes/gui/graphics/icons/action_vco5.1_big.png");
	private static Icon _serverIcon = UIUtils.getIconImage(FinderListPanel.class,
			"/ch/dunes/gui/graphics/icons/vmoTreeRoot_16x16.png");
	private static Icon icon_module = UIUtils.getIconImage(FinderListPanel.class,
			"/ch/dunes/gui/graphics/ui/icons/folder-closed.png");

	/**
	 * Holds exact classes, because supportsObjectsOfType uses contains. A subclass of a listed
	 * type is therefore not reported as supported.
	 */
	private static final List<Class<?>> supportedTypes = Arrays.<Class<?>>asList(ServerDunesObject.class,
			ScriptModuleCategory.class, ScriptModule.class);

	private final ViewerPane viewerPane;
	private final ServerDunesObject serverObject;

	public static ViewerViewTree createViewerView(ViewerPane viewerPane, Object root, ExecutorService service) {
		// The view is named "action", and the same big icon serves as both its large and small
		// icon.
		ViewerViewTree view = new ViewerViewTree("action", _localizator, new ScriptModuleView(viewerPane, root), service);
		view.setIcon(_viewIconBig);
		view.setSmallIcon(_viewIconBig);
		view.registerController(ScriptModule.class, new Controller_ScriptModule(_localizator, viewerPane.getActionMap()));
		view.registerController(ScriptModuleCategory.class,
				new Controller_ScriptModuleCategory(_localizator, viewerPane.getActionMap()));
		view.registerController(ServerDunesObject.class, new Controller_Root_ScriptModule(_localizator, viewerPane.getActionMap()));
		view.setViewerComparisonAdaptor(new ViewerComparisonAdaptor() {
			// Returns 1 when two model objects have equal ids, -1 when the ids differ, and 0 when
			// either object is not an IModelObject.
			public int isSameObject(Object a, Object b) {
				if (a instanceof IModelObject && b instanceof IModelObject) {
					return ObjectCompare.equals(((IModelObject) a).getId(), ((IModelObject) b).getId()) ? 1 : -1;
				}
				return 0;
			}
		});
		return view;
	}

	/**
	 * Only a server object is accepted as the root.
	 */
	protected ScriptModuleView(ViewerPane viewerPane, Object rootObject) {
		// The root type is checked before any field is set, so a wrong root fails at construction
		// instead of later inside the tree callbacks.
		if (!(rootObject instanceof ServerDunesObject)) {
			throw new IllegalArgumentException("root object must be of class : " + ServerDunesObject.class);
		}
		this.viewerPane = viewerPane;
		this.serverObject = (ServerDunesObject) rootObject;
	}

	public List getChildren(Object source) {
		if (source == null) {
			// A null source asks for the top level, which is the server alone. Every call returns
			// a new Vector built from the model's collection.
			return new Vector<Object>(Arrays.asList(serverObject));
		} else if (source instanceof ServerDunesObject) {
			return new Vector<Object>(((ServerDunesObject) source).getAllScriptModuleCategorys());
		} else if (source instanceof ScriptModuleCategory) {
			return new Vector<Object>(((ScriptModuleCategory) source).getScriptModules());
		}
		// Script modules and unknown objects have no children list.
		return null;
	}

	public String getTitle(Object source) {
		if (source instanceof ServerDunesObject) {
			return ((ServerDunesObject) source).getDisplayName();
		}
		// Categories and script modules are named through the shared ModelObjectInfo.
		return ModelObjectInfo.getSharedInfo().getDisplayableName(source);
	}

	public Icon getIcon(Object source) {
		if (source instanceof ScriptModule) {
			return ScriptModuleStateHelper.getIcon((ScriptModule) source, true);
		} else if (source instanceof ScriptModuleCategory) {
			return icon_module;
		} else if (source instanceof ServerDunesObject) {
			return _serverIcon;
		}
		return null;
	}

	/** The actions come with their module, so a module without actions is a leaf. */
	public boolean isLeaf(Object source) {
		if (source instanceof ScriptModuleCategory) {
			return ((ScriptModuleCategory) source).getScriptModules().isEmpty();
		}
		// Script modules and unknown objects are leaves. The server is never a leaf, even when it
		// has no categories.
		return !(source instanceof ServerDunesObject);
	}

	public JPopupMenu getContextualMenu(Object source) {
		// Without a viewer pane there is no contextual menu.
		return viewerPane == null ? null : viewerPane.getContextualMenuForObject(source);
	}

	public ViewerViewTreePath dataPathForObject(Object object) {
		return DataPathHelper.dataPathForObject(object);
	}

	public JComponent[] getViewerMenuItems() {
		return null;
	}

	public JToolBar getViewerToolBar() {
		return null;
	}

	public boolean shouldLoadNodeOnSelect(ViewerViewTree.LocalNode node) {
		// Every node loads its children as soon as it is selected.
		return true;
	}

	public void invalidateChildData(Object parent) {
		// Only a category is invalidated here; a server or script module passed in is left as it
		// is.
		if (parent instanceof ScriptModuleCategory) {
			((ScriptModuleCategory) parent).invalidate();
		}
	}

	public boolean supportsObjectsOfType(Class<? extends Object> clazz) {
		return supportedTypes.contains(clazz);
	}

	public boolean canHaveChild(Object parent, Object child) {
		// Every parent accepts every child, without looking at types.
		return true;
	}

	public boolean expandOnAutoSelection() {
		return true;
	}
}
