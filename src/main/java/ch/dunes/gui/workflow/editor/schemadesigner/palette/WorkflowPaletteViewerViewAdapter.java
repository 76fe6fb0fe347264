/*
 * Supplies a tree view that browses one server's workflow categories, workflows and workflow
 * tokens, acting as the content and label provider for a ViewerViewTree. The static factory builds
 * the adapter around the server root, attaches the dialog listener that workflow context menus
 * use, and configures the view with icons and an id-based object comparison. A null parent yields
 * a list holding just the server object. From there the server lists its root categories, each
 * category lists subcategories then workflows, and each workflow lists its tokens. isLeaf decides
 * expandability from the server factory's child counts rather than from getChildren.
 */
package ch.dunes.gui.workflow.editor.schemadesigner.palette;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.viewer.ViewerComparisonAdaptor;
import ch.dunes.gui.viewer.tree.ViewerViewTree;
import ch.dunes.gui.viewer.tree.ViewerViewTreeAdapter;
import ch.dunes.gui.viewer.tree.ViewerViewTreePath;
import ch.dunes.gui.workflow.editor.schemadesigner.PaletteContextUtils;
import ch.dunes.gui.workflow.editor.schemadesigner.WorkflowDialogListener;
import ch.dunes.model.IModelObject;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.util.Localizator;
import ch.dunes.util.ObjectCompare;
import ch.dunes.vso.app.finder.FinderListPanel;
import ch.dunes.vso.app.views.DataPathHelper;
import ch.dunes.vso.app.views.PackageViewerView;
import ch.dunes.vso.app.views.VSOViewerHelper;
import ch.dunes.vso.state.WorkflowStateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class WorkflowPaletteViewerViewAdapter implements
		ViewerViewTreeAdapter {

	/**
	 * Shared by every view built here; the resource bundle is located through the class loader of
	 * PackageViewerView.
	 */
	private static Localizator _localizator = new Localizator(
			PackageViewerView.class.getClassLoader(),
			"ch/dunes/vso/app/resources/VSO");

	private static Icon _viewIconBig = UIUtils.getIconImage(
			FinderListPanel.class,
			"/ch/dunes/gui/graphics/icons/workflow_vco5.1_big.png");
	private static Icon _viewIconSmall = UIUtils.getIconImage(
			FinderListPanel.class,
			"/ch/dunes/gui/graphics/icons/workflow_vco5.1_small.png");
	private static Icon _serverIcon = UIUtils.getIconImage(
			FinderListPanel.class,
			"/ch/dunes/gui/graphics/icons/vmoTreeRoot_16x16.png");
	private static Icon icon_workflowGroup = UIUtils.getIconImage(
			FinderListPanel.class,
			"/ch/dunes/gui/graphics/ui/icons/folder-closed.png");

	/**
	 * Root of the tree, fixed at construction; its factory also supplies the child counts that
	 * isLeaf relies on.
	 */
	private ServerDunesObject serverObject;
	/**
	 * Handed to workflow context menus; null until setWorkflowDialogListener is called, which
	 * createChooserView does right after construction.
	 */
	private WorkflowDialogListener dialogListener;

	/**
	 * rootObject must be a ServerDunesObject, or the constructor throws IllegalArgumentException
	 * before any view is made.
	 */
	public static ViewerViewTree createChooserView(Object rootObject,
			WorkflowDialogListener dialogListener, ExecutorService threadService) {

		WorkflowPaletteViewerViewAdapter adapter = new WorkflowPaletteViewerViewAdapter(rootObject);
		adapter.setWorkflowDialogListener(dialogListener);

		ViewerViewTree view = new ViewerViewTree("workflow", _localizator,
				adapter, threadService);
		view.setIcon(_viewIconBig);
		view.setSmallIcon(_viewIconSmall);
		// Two model objects are the same node when their ids match by ObjectCompare.equals, so a
		// reloaded instance with the same id gives 1 and a different id gives -1; a pair where
		// either side is not a model object gives 0.
		view.setViewerComparisonAdaptor(new ViewerComparisonAdaptor() {
			@Override
			public int isSameObject(Object object1, Object object2)
			{
				if (object1 instanceof IModelObject 
						&& object2 instanceof IModelObject) {
					IModelObject frA = (IModelObject) object1;
					IModelObject frB = (IModelObject) object2;
					return ObjectCompare.equals(frA.getId(), frB.getId()) ? 1
							: -1;
				}
				return 0;
			}
		});

		return view;
	}

	/**
	 * @param rootObject must be a ServerDunesObject
	 * @throws IllegalArgumentException if rootObject is not a ServerDunesObject
	 */
	private WorkflowPaletteViewerViewAdapter(Object rootObject) {

		if (rootObject instanceof ServerDunesObject) {
			this.serverObject = (ServerDunesObject) rootObject;
		} else {
			throw new IllegalArgumentException(
					"root object must be of class : " + ServerDunesObject.class);
		}
	}


	public void setWorkflowDialogListener(WorkflowDialogListener listener) {
		this.dialogListener = listener;
	}

	/**
	 * Each non-null result is a new list, so callers can change it without touching the model's
	 * collections. Any other non-null type, such as a token, yields null rather than an empty
	 * list.
	 */
	public List getChildren(final Object pObject) {
		List<Object> children = null;
		WorkflowCategory parent = null;
		if (pObject instanceof ServerDunesObject) {
			return new ArrayList<Object>(((ServerDunesObject) pObject).getRootWorkflowCategorys());
		} else if(pObject instanceof Workflow) {
			
			try {
				// A failure while reading tokens becomes the helper's exception child list instead
				// of propagating to the tree.
				return new ArrayList<Object>(((Workflow)pObject).getWorkflowTokens());
			} catch (Exception re) {
				return VSOViewerHelper.childrenWithException(re);
			}
		}else if (pObject instanceof WorkflowCategory) {
			parent = (WorkflowCategory) pObject;
			children = new ArrayList<Object>();
			// Subcategories are added before workflows, so folders come first under a category.
			children.addAll(parent.getWorkflowCategorys());
			children.addAll(parent.getWorkflows());
		} else if (pObject == null) {
			ArrayList<Object> v = new ArrayList<Object>(1);
			v.add(serverObject);
			children = v;
		}

		return children;
	}

	/**
	 * A locally modified workflow gets " *" appended, so a workflow shown as Deploy becomes Deploy
	 * *; the server uses its own display name instead of the shared info.
	 */
	public String getTitle(final Object pModelObject) {
		if (pModelObject instanceof ServerDunesObject) {
			return ((ServerDunesObject)pModelObject).getDisplayName();
		} else if (pModelObject instanceof Workflow
				&& VersionableHelper.isLocallyModified((Workflow) pModelObject)) {

			return ModelObjectInfo.getSharedInfo().getDisplayableName(
					pModelObject)
					+ " *";
		}
		return ModelObjectInfo.getSharedInfo().getDisplayableName(pModelObject);
	}

	/**
	 * Tokens and any type not tested here get a null icon.
	 */
	public Icon getIcon(final Object pModelObject) {
		if (pModelObject instanceof Workflow) {
			return WorkflowStateHelper.getIcon((Workflow) pModelObject, false);
		} else if (pModelObject instanceof WorkflowCategory) {
			return icon_workflowGroup;
		} else if (pModelObject instanceof ServerDunesObject) {
			return _serverIcon;
		}
		return null;
	}

	/**
	 * Any factory error makes the node non-leaf, so it stays expandable. Objects other than
	 * workflows and categories, including the server and tokens, are never leaves.
	 */
	public boolean isLeaf(final Object pModelObject) {

		if (pModelObject instanceof Workflow) {
			// A workflow with runs opens on them, counted by the factory as for a category.
			try {
				return ((IVSOFactory) serverObject.getFactory())
				.getChildsCountForWorkflow((Workflow) pModelObject) == 0;
			} catch (Exception e) {
				return false;
			}
		} else if (pModelObject instanceof WorkflowCategory) {

			try {
				return ((IVSOFactory) serverObject.getFactory())
				.getChildsCountForWorkflowCategory(
						(WorkflowCategory) pModelObject) == 0;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Every type and every parent-child pair is accepted, with no filtering.
	 */
	public boolean supportsObjectsOfType(
			final Class<? extends Object> pObjectType) {
		return true;
	}

	public boolean canHaveChild(final Object pModelObject,
			final Object pChildObject) {
		return true;
	}

	public boolean expandOnAutoSelection() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * ch.dunes.gui.viewer.tree.ViewerViewTreeAdapter#getContextualMenu(java.
	 * lang.Object)
	 */
	public JPopupMenu getContextualMenu(Object pModelObject) {

		// Only workflows get a menu, built with the current dialog listener; every other node gets
		// null.
		if (pModelObject instanceof Workflow) {
			return PaletteContextUtils.createWorkflowContextMenu((Workflow) pModelObject, dialogListener);
		}

		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ch.dunes.gui.viewer.tree.ViewerViewTreeAdapter#invalidateChildData(java
	 * .lang.Object)
	 */
	public void invalidateChildData(Object pModelObject) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ch.dunes.gui.viewer.tree.ViewerViewTreeAdapter#dataPathForObject(java
	 * .lang.Object)
	 */
	public ViewerViewTreePath dataPathForObject(Object pModelObject) {
		// Path lookup is delegated to DataPathHelper; a null result passes through unchanged.
		ViewerViewTreePath path = DataPathHelper
		.dataPathForObject(pModelObject);
		return path != null ? path : null;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ch.dunes.gui.viewer.tree.ViewerViewTreeAdapter#getViewerToolBar()
	 */
	public JToolBar getViewerToolBar() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ch.dunes.gui.viewer.tree.ViewerViewTreeAdapter#shouldLoadNodeOnSelect
	 * (ch.dunes.gui.viewer.tree.ViewerViewTree.LocalNode)
	 */
	public boolean shouldLoadNodeOnSelect(ViewerViewTree.LocalNode pNode) {
		// Every node is loaded when selected.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ch.dunes.gui.viewer.tree.ViewerViewTreeAdapter#getViewerMenuItems()
	 */
	public JComponent[] getViewerMenuItems() {
		return null;
	}

}
