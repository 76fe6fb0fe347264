/*
 * Ties an input that a run waits for to that run, through a reference set once.
 */
package ch.dunes.model.workflow;

import java.io.Serializable;

/**
 * An input that a run of a workflow waits for.
 */
public class WorkflowInput implements Serializable {

	private static final long serialVersionUID = 1L;

	private final WorkflowToken workflowToken;

	public WorkflowInput(WorkflowToken workflowToken) {
		this.workflowToken = workflowToken;
	}

	public WorkflowToken getWorkflowToken() {
		return workflowToken;
	}
}
