/*
 * Exposes the superclass's two lists under workflow names. A new Workflow adds itself to
 * getWorkflows() of the category it is given.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.dunes.DunesCategory;

import java.util.List;

/**
 * A folder of workflows. Sub-categories and workflows are the lists the server handed over; both
 * are mutable.
 */
public class WorkflowCategory extends DunesCategory<WorkflowCategory, Workflow> {

	private static final long serialVersionUID = 1L;

	public WorkflowCategory(String id, String name, WorkflowCategory parent) {
		super(id, name, parent);
	}

	public List<WorkflowCategory> getWorkflowCategorys() {
		return categories();
	}

	public List<Workflow> getWorkflows() {
		return elements();
	}
}
