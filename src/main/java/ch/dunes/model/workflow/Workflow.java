package ch.dunes.model.workflow;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.DunesCategory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IVersionable;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A workflow of a category, with its runs (tokens). A new workflow adds itself to its category.
 */
public class Workflow extends DunesObject implements IVersionable {

	private static final long serialVersionUID = 1L;

	private WorkflowCategory workflowCategory;
	private final List<WorkflowToken> workflowTokens = new CopyOnWriteArrayList<WorkflowToken>();

	public Workflow(String id, String name, WorkflowCategory category) {
		super(id, name);
		this.workflowCategory = category;
		if (category != null) {
			category.getWorkflows().add(this);
		}
	}

	public WorkflowCategory getWorkflowCategory() {
		return workflowCategory;
	}

	public void setWorkflowCategory(WorkflowCategory workflowCategory) {
		this.workflowCategory = workflowCategory;
	}

	public String getCategoryPath() {
		return DunesCategory.pathOf(workflowCategory);
	}

	/**
	 * The runs of this workflow; the list is mutable (a new run is added to it).
	 */
	public Collection<WorkflowToken> getWorkflowTokens() {
		return workflowTokens;
	}

	@Override
	public void setFactory(Object factory) {
		super.setFactory(factory);
		for (WorkflowToken token : workflowTokens) {
			token.setFactory(factory);
		}
	}

	/**
	 * Loads the runs again from the server that the workflow came from.
	 */
	public void invalidateWorkflowTokens() {
		if (getFactory() instanceof IVSOFactory) {
			Collection<WorkflowToken> tokens = ((IVSOFactory) getFactory()).getWorkflowTokens(getId());
			workflowTokens.clear();
			workflowTokens.addAll(tokens);
			setFactory(getFactory());
		}
	}
}
