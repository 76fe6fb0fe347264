/*
 * Builds a tree path by starting from the object and prepending its parents. A run first gets its
 * workflow, which is found by searching the run's server. The category chain of the object, or of
 * that workflow, is then walked up through getParent until it ends. The result is null for
 * anything that is not a DunesObject, and for a run whose workflow cannot be found.
 */
package ch.dunes.vso.app.views;

import ch.dunes.gui.viewer.tree.ViewerViewTreePath;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.DunesCategory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowToken;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The path of a model object in the trees, from its top category down to the object itself
 * (the server above them is left out): a run lies under its workflow.
 */
public class DataPathHelper {

	public static ViewerViewTreePath dataPathForObject(Object object) {
		if (!(object instanceof DunesObject)) {
			return null;
		}
		LinkedList<Object> path = new LinkedList<Object>();
		path.add(object);
		Object up = object;
		if (object instanceof WorkflowToken) {
			Workflow workflow = findWorkflow((WorkflowToken) object);
			if (workflow == null) {
				return null;
			}
			path.addFirst(workflow);
			up = workflow;
		}
		DunesCategory<?, ?> category = categoryOf(up);
		// Each category is put in front of the list. For example, a workflow W in category B under
		// category A yields [A, B, W].
		for (; category != null; category = category.getParent()) {
			path.addFirst(category);
		}
		return new ViewerViewTreePath(path);
	}

	private static DunesCategory<?, ?> categoryOf(Object object) {
		if (object instanceof Workflow) {
			return ((Workflow) object).getWorkflowCategory();
		} else if (object instanceof ScriptModule) {
			return ((ScriptModule) object).getScriptModuleCategory();
		} else if (object instanceof ConfigurationElement) {
			return ((ConfigurationElement) object).getConfigurationElementCategory();
		} else if (object instanceof PolicyTemplate) {
			return ((PolicyTemplate) object).getPolicyTemplateCategory();
		} else if (object instanceof DunesCategory) {
			// A category already sits at the end of the path, so its chain starts at its parent.
			return ((DunesCategory<?, ?>) object).getParent();
		}
		return null;
	}

	/** A run knows its workflow's id only: the workflow is looked up in the run's server. */
	private static Workflow findWorkflow(WorkflowToken token) {
		if (!(token.getFactory() instanceof IVSOFactory)) {
			return null;
		}
		List<WorkflowCategory> todo = new ArrayList<WorkflowCategory>(((IVSOFactory) token.getFactory()).getRootWorkflowCategorys());
		for (int i = 0; i < todo.size(); i++) {
			WorkflowCategory c = todo.get(i);
			todo.addAll(c.getWorkflowCategorys());
			for (Workflow w : c.getWorkflows()) {
				if (w.getId().equals(token.getWorkflowId())) {
					return w;
				}
			}
		}
		return null;
	}
}
