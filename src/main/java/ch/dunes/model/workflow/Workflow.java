package ch.dunes.model.workflow;

import ch.dunes.model.dunes.DunesCategory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IVersionable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A workflow of a category, with its runs (tokens). A new workflow adds itself to its category.
 */
public class Workflow extends DunesObject implements IVersionable {

	private static final long serialVersionUID = 1L;

	private WorkflowCategory workflowCategory;
	private final List<WorkflowToken> workflowTokens = new ArrayList<WorkflowToken>();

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

	/**
	 * The runs travel with the workflow from the server, so there is no cached copy to drop.
	 */
	public void invalidateWorkflowTokens() {
	}
}
