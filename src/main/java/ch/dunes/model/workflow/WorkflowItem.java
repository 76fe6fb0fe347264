/*
 * Ties a schema element to its workflow through a reference fixed at construction.
 */
package ch.dunes.model.workflow;

import java.io.Serializable;

/**
 * An element of a workflow's schema.
 */
public class WorkflowItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Workflow workflow;

	public WorkflowItem(Workflow workflow) {
		this.workflow = workflow;
	}

	public Workflow getWorkflow() {
		return workflow;
	}
}
