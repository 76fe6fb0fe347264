/*
 * Turns a model object into a viewer selection (view name, target object and optional context) and
 * hands it to the viewer pane inside a process dialog. It also wraps an exception as a one-element
 * child list, which WorkflowViewerView returns when loading children fails. Both methods are
 * static and hold no state.
 */
package ch.dunes.vso.app.views;

import ch.dunes.gui.ProcessDialog;
import ch.dunes.gui.Processable;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.task.Task;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowToken;

import java.util.List;
import java.util.Vector;

public class VSOViewerHelper {

	/**
	 * Select the object in the viewer pane, running inside a process dialog.
	 * <p>
	 * The target view is chosen from the type of the element; for workflow
	 * items and policy event descriptors the <b>schema</b> tab is requested.
	 * 
	 * @param element
	 *            the object to be selected.
	 */
	public static void setSelectedObject(final ViewerPane viewerPane, final Object element) {
		// Any exception thrown by executeProcess is passed to the pane's error handler instead of
		// propagating to the caller.
		try {
			ProcessDialog.executeProcess(viewerPane, new Processable() {

				public Object execute() throws Exception {
					// The instanceof tests run top to bottom and the first match wins. An element
					// that is of several listed types gets the view of the earliest branch, so
					// reordering the branches can change which view opens.
					if (element instanceof ViewerSelection) {
						ViewerSelection viewerSelection = (ViewerSelection) element;
						viewerPane.setSelection(viewerSelection);
					} else if (element instanceof WorkflowItem) {
						// The selection targets the owning workflow, not the item itself. The
						// context carries both the requested tab and the item, so the workflow
						// view receives which item was asked for.
						Workflow wf = ((WorkflowItem) element).getWorkflow();
						ViewerControllerContext context = new ViewerControllerContext();
						context.putValue("tab", "schema");
						context.putValue("item", element);
						// The arguments are the same as the Workflow branch below except for the
						// context, which is the only difference between selecting an item and
						// selecting its workflow directly.
						ViewerSelection selection = new ViewerSelection(null, "workflow", wf, context);
						viewerPane.setSelection(selection);
					} else if (element instanceof PolicyEventDescriptor) {
						PolicyGeneric pol = ((PolicyEventDescriptor) element).getPolicyGeneric();
						String view = null;
						ViewerControllerContext context = new ViewerControllerContext();
						context.putValue("tab", "schema");
						context.putValue("item", element);
						// The view follows the descriptor's owner. A descriptor whose generic
						// policy is a PolicyTemplate opens in "policytemplate"; every other owner
						// opens in "policy".
						if (pol instanceof PolicyTemplate) {
							view = "policytemplate";
						} else {
							view = "policy";
						}
						ViewerSelection selection = new ViewerSelection(null, view, pol, context);
						viewerPane.setSelection(selection);
					} else if (element instanceof Workflow) {
						ViewerSelection selection = new ViewerSelection(null, "workflow", element, null);
						viewerPane.setSelection(selection);
					} else if (element instanceof WorkflowInput) {
						// A workflow input is shown through its workflow token, in the workflow
						// view.
						ViewerSelection selection = new ViewerSelection(null, "workflow",
								((WorkflowInput) element).getWorkflowToken(), null);
						viewerPane.setSelection(selection);
					} else if (element instanceof WorkflowCategory) {
						ViewerSelection selection = new ViewerSelection(null, "workflow", element, null);
						viewerPane.setSelection(selection);
					} else if (element instanceof WorkflowToken) {
						ViewerSelection selection = new ViewerSelection(null, "workflow", element, null);
						viewerPane.setSelection(selection);
					} else if (element instanceof ScriptModule) {
						ViewerSelection selection = new ViewerSelection(null, "action", element, null);
						viewerPane.setSelection(selection);
					} else if (element instanceof ScriptModuleCategory) {
						ViewerSelection selection = new ViewerSelection(null, "action", element, null);
						viewerPane.setSelection(selection);
					} else if (element instanceof ch.dunes.model.pkg.Package) {
						ViewerSelection selection = new ViewerSelection(null, "package", element, null);
						viewerPane.setSelection(selection);
					} else if (element instanceof Task) {
						ViewerSelection selection = new ViewerSelection(null, "task", element, null);
						viewerPane.setSelection(selection);
					} else if (element instanceof Policy) {
						ViewerSelection selection = new ViewerSelection(null, "policy", element, null);
						viewerPane.setSelection(selection);
					} else if (element instanceof PolicyTemplate) {
						ViewerSelection selection = new ViewerSelection(null, "policytemplate", element,
								null);
						viewerPane.setSelection(selection);
					} else if (element instanceof ConfigurationElementCategory) {
						ViewerSelection selection = new ViewerSelection(null, "configuration", element,
								null);
						viewerPane.setSelection(selection);
					} else if (element instanceof ConfigurationElement) {
						ViewerSelection selection = new ViewerSelection(null, "configuration", element,
								null);
						viewerPane.setSelection(selection);
					} else if (element instanceof ResourceElementCategory) {
						ViewerSelection selection = new ViewerSelection(null, "resource", element, null);
						viewerPane.setSelection(selection);
					} else if (element instanceof ResourceElement) {
						ViewerSelection selection = new ViewerSelection(null, "resource", element, null);
						viewerPane.setSelection(selection);
					} else if (element instanceof AuthorizationElement) {
						ViewerSelection selection = new ViewerSelection(null, "authorization", element,
								null);
						viewerPane.setSelection(selection);
					} else {
						// Unrecognised types are still passed to the pane, but with a null view
						// name.
						ViewerSelection selection = new ViewerSelection(null, null, element, null);
						viewerPane.setSelection(selection);
					}
					return null;
				}

			}, viewerPane.getResourceString("SEARCHING_ELEMENT_TITLE"), viewerPane
					.getResourceString("SEARCHING_ELEMENT_TEXT")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			viewerPane.errorHandler(e);
		}
	}

	/**
	 * Builds a one-element list whose only entry is the exception. WorkflowViewerView.getChildren
	 * returns this when loading a workflow's tokens or a token's child tokens throws, so the
	 * failure takes the place of the real children.
	 */
	public static List childrenWithException(Exception e) {
		Vector v = new Vector(1);
		v.add(e);
		return v;
	}

}
