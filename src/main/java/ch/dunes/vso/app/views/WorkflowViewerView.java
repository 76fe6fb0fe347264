/*
 * Supplies the content of a workflow tree rooted at a server object: server, then root categories,
 * then subcategories and workflows, then workflow tokens, then child tokens. createViewerView
 * builds the interactive tree, with controllers per type, node identity by id, and keyboard
 * shortcuts that are rebound each time the selection changes. createChooserView builds the same
 * tree without a pane, controllers or shortcuts. Both go through the constructor, which rejects
 * any root that is not a ServerDunesObject. Leaf tests ask the server object's factory for child
 * counts instead of loading the children.
 */
package ch.dunes.vso.app.views;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.viewer.ViewerComparisonAdaptor;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.gui.viewer.ViewerViewSelectionListener;
import ch.dunes.gui.viewer.tree.ViewerViewTree;
import ch.dunes.gui.viewer.tree.ViewerViewTreeAdapter;
import ch.dunes.gui.viewer.tree.ViewerViewTreePath;
import ch.dunes.model.IModelObject;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.Localizator;
import ch.dunes.util.ObjectCompare;
import ch.dunes.util.TimeHelper;
import ch.dunes.vso.app.controller.Controller_Root_Workflow;
import ch.dunes.vso.app.controller.Controller_Workflow;
import ch.dunes.vso.app.controller.Controller_WorkflowCategory;
import ch.dunes.vso.app.controller.Controller_WorkflowToken;
import ch.dunes.vso.app.finder.FinderListPanel;
import ch.dunes.vso.state.WorkflowStateHelper;
import ch.dunes.vso.state.WorkflowTokenStateHelper;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

public class WorkflowViewerView implements ViewerViewTreeAdapter {
	private static Localizator _localizator = new Localizator(PackageViewerView.class.getClassLoader(),
			"ch/dunes/vso/app/resources/VSO");

	/**
	 * Null for chooser views; getContextualMenu checks for that before building a menu.
	 */
	private final ViewerPane viewerPane;

	private static ImageIcon _viewIconBig = UIUtils.getIconImage(FinderListPanel.class,
			"/ch/dunes/gui/graphics/icons/workflow_vco5.1_big.png");

	private static Icon _serverIcon = UIUtils.getIconImage(FinderListPanel.class,
			"/ch/dunes/gui/graphics/icons/vmoTreeRoot_16x16.png");
	private static Icon icon_workflowGroup = UIUtils.getIconImage(FinderListPanel.class,
			"/ch/dunes/gui/graphics/ui/icons/folder-closed.png");

	/**
	 * R and S are combined with the platform's menu shortcut modifier from the AWT toolkit, while
	 * Delete and F11 take no modifier.
	 */
	private static final KeyStroke VK_R      = KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(),false);
	private static final KeyStroke VK_S      = KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(),false);
	private static final KeyStroke VK_DELETE = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0,false);
	private static final KeyStroke VK_F11    = KeyStroke.getKeyStroke(KeyEvent.VK_F11 , 0,false);

	public static ViewerViewTree createViewerView(final ViewerPane viewerPane, Object root,ExecutorService service) {
		// The view name "workflow" matches the name VSOViewerHelper uses for workflow, category
		// and token selections.
		ViewerViewTree view = new ViewerViewTree("workflow", _localizator, new WorkflowViewerView(viewerPane, root),service);

		view.setIcon(_viewIconBig);
		view.setSmallIcon(new ImageIcon(UIUtils.getImageFittingSize(_viewIconBig.getImage(), 24)));
		// With the pane's action map as parent, a command name that the view's own map lacks is
		// looked up in the pane's map.
		view.getComponent().getActionMap().setParent(viewerPane.getActionMap());

		// Only the workflow controller gets the view's own action map; the category, token and
		// root controllers get the pane's.
		view.registerController(Workflow.class, new Controller_Workflow(_localizator, view.getComponent().getActionMap(),service));
		view.registerController(WorkflowCategory.class, new Controller_WorkflowCategory(_localizator, viewerPane.getActionMap(),service));
		view.registerController(WorkflowToken.class, new Controller_WorkflowToken(_localizator, viewerPane.getActionMap()));
		view.registerController(ServerDunesObject.class, new Controller_Root_Workflow(_localizator, viewerPane.getActionMap()));

		view.setViewerComparisonAdaptor(new ViewerComparisonAdaptor() {

			@Override
			public int isSameObject(Object a, Object b) {
				// Returns 1 when both are model objects with equal ids, -1 when both are model
				// objects with different ids, and 0 when either is not a model object. For
				// example, two distinct Workflow instances with the same id count as the same
				// node.
				if (a instanceof IModelObject && b instanceof IModelObject) {
					IModelObject frA = (IModelObject) a;
					IModelObject frB = (IModelObject) b;

					return (ObjectCompare.equals(frA.getId(), frB.getId())) ? 1 : -1;
				} else {
					return 0;
				}
			}

        });
        // Only the interactive view gets the keyboard bindings; createChooserView never calls
        // this.
        registerActions(view);
		return view;
	}

	private static void registerActions(ViewerViewTree view){
		view.addViewerViewSelectionListener(new ViewerViewSelectionListener() {

			@Override
			public void viewerViewDidSelectObject(ViewerView view, Object oldElement, Object newElement,ViewerSelection.HistoryManagerHint hint) {
				// Selection and double click both rebind, so the shortcuts always follow the
				// element most recently acted on.
				addActions(view, newElement);
			}

			@Override
			public void viewerViewDidDoubleClickObject(ViewerView view, Object element) {
				addActions(view, element);
			}

			// Bindings from the previous selection are removed first, so R, S, Delete and F11 only
			// run commands for the element now selected.
			private void addActions(ViewerView view,Object newElement){
				JComponent component = view.getComponent();
				// R is removed from both input maps because the Workflow branch binds it in both;
				// the other keys are only ever bound in the focused-window map.
				component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(VK_R);
				component.getInputMap(JComponent.WHEN_FOCUSED          ).remove(VK_R);
		    	component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(VK_S);
		    	component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(VK_DELETE);
		    	component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(VK_F11);

				// Workflow: R run, F11 debug, S schedule, Delete delete. Token: R run again, F11
				// debug again, Delete delete, S schedule. Category: R only refreshes the
				// selection. Any other element leaves the four keys unbound.
				if(newElement instanceof Workflow){
		    		component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(VK_R, Controller_Workflow.CMD_RUN);
		    		component.getInputMap(JComponent.WHEN_FOCUSED          ).put(VK_R, Controller_Workflow.CMD_RUN);
		    		component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(VK_F11 , "cmd.workflow.debug");
		    		component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(VK_S , "cmd.workflow.schedule");
		    		component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(VK_DELETE , Controller_Workflow.CMD_DELETE);
			    }else if(newElement instanceof WorkflowToken){
		    		component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(VK_R,Controller_WorkflowToken.CMD_RUN_AGAIN);
		    		component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(VK_F11 , Controller_WorkflowToken.CMD_DEBUG_AGAIN);
		    		component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(VK_DELETE ,Controller_WorkflowToken.CMD_DELETE);
		    		component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(VK_S,Controller_WorkflowToken.CMD_SCHEDULE);
			    }else if(newElement instanceof WorkflowCategory){
		    		component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(VK_R,ViewerPane.CMD_REFRESH_SELECTED);
			    }
			}
		});
	}
	
	public static ViewerView createChooserView(Object root,ExecutorService service) {
		// No pane is passed, so no controllers are registered, the action map is not chained and
		// getContextualMenu returns null.
		ViewerViewTree view = new ViewerViewTree("workflow", _localizator, new WorkflowViewerView(root),service);

		view.setIcon(_viewIconBig);
		view.setSmallIcon(new ImageIcon(UIUtils.getImageFittingSize(_viewIconBig.getImage(), 24)));
		view.setViewerComparisonAdaptor(new ViewerComparisonAdaptor() {
			@Override
			public int isSameObject(Object a, Object b) {
				if (a instanceof IModelObject && b instanceof IModelObject) {
					IModelObject frA = (IModelObject) a;
					IModelObject frB = (IModelObject) b;

					return (ObjectCompare.equals(frA.getId(), frB.getId())) ? 1 : -1;
				} else {
					return 0;
				}
			}
		});

		return view;
	}

	/**
	 * Types are registered before the root check, but an invalid root throws, so no instance with
	 * an invalid root is ever returned.
	 */
	private WorkflowViewerView(ViewerPane viewerPane, Object rootObject) {
		supportedTypes.add(ServerDunesObject.class);
		supportedTypes.add(Workflow.class);
		supportedTypes.add(WorkflowToken.class);
		supportedTypes.add(WorkflowCategory.class);
		this.viewerPane = viewerPane;

		if (rootObject instanceof ServerDunesObject) {
			serverObject = (ServerDunesObject) rootObject;
		} else {
			// Also thrown for a null root, because instanceof is false for null.
			throw new IllegalArgumentException("root object must be of class : " + ServerDunesObject.class); //$NON-NLS-1$
		}
	}

	private WorkflowViewerView(Object rootObject) {
		this(null, rootObject);
	}

	/**
	 * Categories list their subcategories before their workflows. Server objects, workflows,
	 * categories and tokens are expanded; any other non-null source yields null.
	 */
	public List getChildren(Object source) {
		if (source instanceof ServerDunesObject) {
			return new Vector(((ServerDunesObject) source).getRootWorkflowCategorys());
		} else if (source instanceof Workflow) {
			try {
				return new Vector(((Workflow) source).getWorkflowTokens());
			} catch (Exception e) {
				// The exception stands in as the only child, so a failed load shows up in the tree
				// instead of an empty branch.
				return VSOViewerHelper.childrenWithException(e);
			}
		} else if (source instanceof WorkflowCategory) {
			Vector result = new Vector();
			result.addAll(((WorkflowCategory) source).getWorkflowCategorys());
			result.addAll(((WorkflowCategory) source).getWorkflows());

			return result;
		} else if (source instanceof WorkflowToken) {
			try {
				Vector result = new Vector();
				result.addAll(((WorkflowToken) source).getChildWorkflowTokens());
				return result;
			} catch (Exception e) {
				return VSOViewerHelper.childrenWithException(e);
			}
		} else if (source == null) {
			// A null source stands for the top of the tree and yields the server object alone.
			Vector v = new Vector(1);
			v.add(serverObject);
			return v;
		}
		return null;
	}

	public String getTitle(Object source) {
		if (source instanceof ServerDunesObject) {
			return ((ServerDunesObject) source).getDisplayName();
		} else if (source instanceof Workflow) {
			// A locally modified workflow gets " *" after its name; an unmodified one falls
			// through to the plain name at the end of the method.
			if (VersionableHelper.isLocallyModified((Workflow) source))
				return ModelObjectInfo.getSharedInfo().getDisplayableName(source) + " *"; //$NON-NLS-1$
		} else if (source instanceof WorkflowToken) {
			// A token's title is its name followed by its formatted start date in brackets.
			return ModelObjectInfo.getSharedInfo().getDisplayableName(source) + " [" + TimeHelper.formatDate(((WorkflowToken) source).getStartDate()) + "]"; //$NON-NLS-1$ //$NON-NLS-2$
		}

		return ModelObjectInfo.getSharedInfo().getDisplayableName(source);
	}

	public Icon getIcon(Object source) {
		if (source instanceof Workflow) {
			return WorkflowStateHelper.getIcon((Workflow) source, true);
		}else if(source instanceof WorkflowCategory){
			return icon_workflowGroup;
		}else if(source instanceof WorkflowToken){
			return WorkflowTokenStateHelper.getWorkflowTokenIcon((WorkflowToken)source);
		} else if (source instanceof ServerDunesObject) {
			return _serverIcon;
		}
		return null;
	}

	/**
	 * Uses the factory's child counts, so a node can be marked leaf without fetching its children.
	 */
	public boolean isLeaf(Object source) {
		if (source instanceof WorkflowToken) {
			try {
				return serverObject.getFactory().getChildsCountForWorkflowToken((WorkflowToken) source) == 0;
			} catch (Exception e) {
				// If the count fails, a token is treated as a leaf, while a workflow or category
				// below stays expandable. Server objects and all other types are never leaves.
				return true;
			}
		} else if(source instanceof Workflow){
			try {
				return serverObject.getFactory().getChildsCountForWorkflow((Workflow) source) == 0;
			} catch (Exception e) {
				return false;
			}
		}else if(source instanceof WorkflowCategory){
			try {
				return serverObject.getFactory().getChildsCountForWorkflowCategory((WorkflowCategory) source) == 0;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	public JPopupMenu getContextualMenu(Object source) {
		if (viewerPane != null) {
			return viewerPane.getContextualMenuForObject(source);
		}
		return null;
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

	/**
	 * Always true, so every selected node has its children loaded.
	 */
	public boolean shouldLoadNodeOnSelect(ViewerViewTree.LocalNode node) {
		return true;
	}

	/**
	 * Workflows and tokens drop their runs; a category reads its contents from the server again.
	 */
	public void invalidateChildData(Object parent) {
		if (parent instanceof Workflow) {
			Workflow wf = (Workflow) parent;
			wf.invalidateWorkflowTokens();
		} else if (parent instanceof WorkflowToken) {
			WorkflowToken token = (WorkflowToken) parent;
			token.invalidateChildTokens();
		} else if (parent instanceof WorkflowCategory) {
			((WorkflowCategory) parent).reload(serverObject.getRootWorkflowCategorys());
		}
	}

	/**
	 * Set only by the constructor and never null after successful construction; isLeaf and
	 * invalidateChildData depend on it.
	 */
	private ServerDunesObject serverObject;

	private List<Class<? extends Object>> supportedTypes = new ArrayList<Class<? extends Object>>();

	/**
	 * List.contains compares Class objects by equality, so only the exact four classes match. A
	 * subclass of Workflow, for example, is reported as unsupported.
	 */
	public boolean supportsObjectsOfType(Class<? extends Object> clazz) {
		return supportedTypes.contains(clazz);
	}

	/**
	 * A token belongs under a workflow only when its workflow id equals that workflow's id. It
	 * belongs under another token only when their workflow ids differ, so a token with the same
	 * workflow id as the parent token is rejected.
	 */
	public boolean canHaveChild(Object parent, Object child) {
		if (child instanceof WorkflowToken) {
			if (parent instanceof Workflow) {
				return ((Workflow) parent).getId().equals(((WorkflowToken) child).getWorkflowId());
			} else if (parent instanceof WorkflowToken) {
				return !((WorkflowToken) parent).getWorkflowId().equals(((WorkflowToken) child).getWorkflowId());
			} else {
				// Tokens are refused under categories, the server object or any other parent.
				return false;
			}
		}

		// Non-token children are accepted under any parent.
		return true;
	}
	
	/**
	 * Always true, so nodes are expanded when they are selected automatically.
	 */
	public boolean expandOnAutoSelection(){
		return true;
	}
}
