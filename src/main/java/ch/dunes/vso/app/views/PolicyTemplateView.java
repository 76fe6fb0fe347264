/*
 * Adapts a server's policy-template hierarchy to a tree viewer. A null source yields the server
 * root, the server yields its root categories, and each category yields its subcategories followed
 * by its templates. createViewerView registers controllers for categories, templates and the root
 * on the pane's ActionMap. createChooserView builds the same tree with no pane and no controllers,
 * so its nodes get no context menu. Both trees identify nodes by model-object id, and isLeaf asks
 * the server factory for a child count so that empty categories show no expand handle.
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
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.Localizator;
import ch.dunes.util.ObjectCompare;
import ch.dunes.vso.app.controller.Controller_PolicyTemplate;
import ch.dunes.vso.app.controller.Controller_PolicyTemplateCategory;
import ch.dunes.vso.app.controller.Controller_Root_PolicyTemplate;
import ch.dunes.vso.app.finder.FinderListPanel;
import ch.dunes.vso.state.WorkflowStateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class PolicyTemplateView implements ViewerViewTreeAdapter {

	/**
	 * Loads the same VSO resource bundle through PackageViewerView's class loader.
	 */
	private static Localizator _localizator = new Localizator(
			PackageViewerView.class.getClassLoader(), "ch/dunes/vso/app/resources/VSO");

	/**
	 * view icon : 32x32
	 */
	private static Icon _viewIconBig = UIUtils.getIconImage(FinderListPanel.class,
			"/ch/dunes/gui/graphics/icons/policyTemplates_32x32.png");

	/**
	 * view icon : 24x24
	 */
	private static Icon _viewIconSmall = UIUtils.getIconImage(FinderListPanel.class,
			"/ch/dunes/gui/graphics/icons/Policy-template24x.png");

	private static Icon _serverIcon = UIUtils.getIconImage(FinderListPanel.class,
			"/ch/dunes/gui/graphics/icons/vmoTreeRoot_16x16.png");

	private static Icon icon_policyTemplateGroup = UIUtils.getIconImage(FinderListPanel.class,
			"/ch/dunes/gui/graphics/ui/icons/folder-closed.png");
	private static Icon icon_policyTemplate = UIUtils.getIconImage(FinderListPanel.class,
			"/ch/dunes/gui/graphics/icons/Policy-template16x.png");


	private ServerDunesObject serverObject;
	private ViewerPane viewerPane;
	/**
	 * Holds exactly the three classes the constructor adds. supportsObjectsOfType compares by
	 * exact class, so subclasses of these types do not match.
	 */
	private List<Class<? extends Object>> supportedTypes;

	public static ViewerViewTree createViewerView(ViewerPane viewerPane, Object root, ExecutorService service) {

		ViewerViewTree view = new ViewerViewTree(
				"policytemplate", _localizator, new PolicyTemplateView(viewerPane, root), service);

		view.setIcon(_viewIconBig);
		view.setSmallIcon(_viewIconSmall);

		view.registerController(PolicyTemplateCategory.class, 
				new Controller_PolicyTemplateCategory(_localizator, viewerPane.getActionMap(), service));

		view.registerController(PolicyTemplate.class, 
				new Controller_PolicyTemplate(_localizator, viewerPane.getActionMap(), service));

		view.registerController(ServerDunesObject.class, 
				new Controller_Root_PolicyTemplate(_localizator, viewerPane.getActionMap()));

		view.setViewerComparisonAdaptor(new ViewerComparisonAdaptor()
		{
			@Override
			public int isSameObject(Object a, Object b)
			{
				// Same id rule as the main view: 1 for equal ids, -1 for different ids, 0 when
				// either side is not an IModelObject.
				if((a instanceof IModelObject) && (b instanceof IModelObject))
				{
					IModelObject frA = (IModelObject)a;
					IModelObject frB = (IModelObject)b;
					return ObjectCompare.equals(frA.getId(), frB.getId()) ? 1 : -1;
				}
				return 0;
			}
		});

		return view;
	}


	// for chooser

	public static ViewerView createChooserView(ServerDunesObject root, ExecutorService service) {

		// The chooser tree gets icons and the id comparison but no controllers.
		ViewerViewTree view = new ViewerViewTree(
				"policytemplate", _localizator, new PolicyTemplateView( root), service);

		view.setIcon(_viewIconBig);
		view.setSmallIcon(_viewIconSmall);

		view.setViewerComparisonAdaptor(new ViewerComparisonAdaptor()
		{
			@Override
			public int isSameObject(Object a, Object b)
			{
				if((a instanceof IModelObject) && (b instanceof IModelObject))
				{
					IModelObject frA = (IModelObject)a;
					IModelObject frB = (IModelObject)b;
					return ObjectCompare.equals(frA.getId(), frB.getId()) ? 1 : -1;
				}
				return 0;
			}
		});

		return view;
	}

	/**
	 * supportedTypes is filled before the root check, but the root must still be a
	 * ServerDunesObject or construction fails.
	 */
	private PolicyTemplateView(ViewerPane viewerPane, Object rootObject) {

		this.supportedTypes= new ArrayList<Class<? extends Object>>();
		this.supportedTypes.add(ServerDunesObject.class);
		this.supportedTypes.add(PolicyTemplate.class);
		this.supportedTypes.add(PolicyTemplateCategory.class);

		this.viewerPane = viewerPane;
		if (rootObject instanceof ServerDunesObject) {
			this.serverObject = (ServerDunesObject) rootObject;
		} else {
			throw new IllegalArgumentException("root object must be of class : "
					+ ServerDunesObject.class);
		}
	}

	/**
	 * Used by the chooser, so viewerPane stays null; getContextualMenu checks for that.
	 */
	private PolicyTemplateView(Object rootObject) {

		this(null, rootObject);
	}


	/** Tree Adapter methods **/

	@SuppressWarnings("unchecked")
	public List getChildren(Object source) {

		// The root categories are copied into a new Vector, so the tree never holds the server's
		// own collection.
		if(source instanceof ServerDunesObject)
		{
			return new Vector<PolicyTemplateCategory>(((ServerDunesObject)source).getRootPolicyTemplateCategorys());			
		}
		if(source instanceof PolicyTemplateCategory)
		{
			Vector result = new Vector();
			// Subcategories are added before templates, so inside each category the folders come
			// first.
			result.addAll(((PolicyTemplateCategory)source).getPolicyTemplateCategorys());
			result.addAll(((PolicyTemplateCategory)source).getPolicyTemplates());
			return result;
		}
		// A null source asks for the top level, which is the single server object.
		if(source == null)
		{
			Vector v = new Vector(1);
			v.add(serverObject);
			return v;
		}
		// Any other type returns null rather than an empty list.
		return null;
	}


	public String getTitle(Object source) {

		if (source instanceof ServerDunesObject) {
			return ((ServerDunesObject) source).getDisplayName();
		} else if (source instanceof PolicyTemplate) {
			// Locally modified templates get a trailing " *"; for example, a template shown as
			// Backup becomes "Backup *".
			if(VersionableHelper.isLocallyModified((PolicyTemplate)source))
			{
				return  ModelObjectInfo.getSharedInfo().getDisplayableName(source) + " *";

			}
		}
		return ModelObjectInfo.getSharedInfo().getDisplayableName(source);
	}


	public Icon getIcon(Object source) {

		// Workflows take their icon from WorkflowStateHelper. Categories, templates and the server
		// use fixed icons, and any other type gets null.
		if(source instanceof Workflow)
		{
			return WorkflowStateHelper.getIcon((Workflow)source,false);
		}
		else if (source instanceof PolicyTemplateCategory)
		{
			return icon_policyTemplateGroup;
		}
		else if (source instanceof PolicyTemplate)
		{
			return icon_policyTemplate;
		}
		else if (source instanceof ServerDunesObject)
		{
			return _serverIcon;
		}
		return null;
	}


	public boolean isLeaf(Object source) {
		if(source instanceof PolicyTemplate)
		{
			return true;
		}
		else if(source instanceof PolicyTemplateCategory)
		{
			// A category is a leaf only when the factory reports zero children. If the count query
			// throws, the category is treated as non-leaf so it can still be expanded.
			try {
				return serverObject.getFactory().getChildsCountForPolicyTemplateCategory((PolicyTemplateCategory)source)==0;
			} catch (Exception e) {
				return false;
			}
		}
		else return false;
	}

	public JPopupMenu getContextualMenu(Object source) {
		// Without a pane, which is the chooser case, there is no context menu.
		if(viewerPane != null)
			return viewerPane.getContextualMenuForObject(source);
		else 
			return null;
	}

	public ViewerViewTreePath dataPathForObject(Object object)
	{
		return DataPathHelper.dataPathForObject(object);
	}


	public JComponent[] getViewerMenuItems()
	{	
		return null;
	}

	public JToolBar getViewerToolBar()
	{
		return null;
	}

	public boolean shouldLoadNodeOnSelect(ViewerViewTree.LocalNode node) {
		return true;
	}

	public void invalidateChildData(Object parent) {
		// Only categories are reloaded, using the server's root category list; other parents are
		// left unchanged.
		if (parent instanceof PolicyTemplateCategory) {
			((PolicyTemplateCategory) parent).reload(serverObject.getRootPolicyTemplateCategorys());
		}
	}

	public boolean supportsObjectsOfType(Class<? extends Object> clazz) {
		return this.supportedTypes.contains(clazz);
	}

	public boolean canHaveChild(Object parent, Object child){
		return true;
	}


	public boolean expandOnAutoSelection() {
		return true;
	}
}
