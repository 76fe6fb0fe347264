/*
 * Pairs a workflow id with that workflow's definition XML. Both fields can change after
 * construction, and Workflow.setXmlContent updates the text in place.
 */
package ch.dunes.model.workflow;

import java.io.Serializable;

/**
 * The stored definition of a workflow (its XML: inputs, presentation, allowed operations) and the
 * id of the workflow that it belongs to (null for a copy not yet stored).
 */
public class WorkflowContent implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * WorkflowHelper copies this id from the source workflow, so a copy's content keeps the
	 * source's id rather than the copy's own.
	 */
	private String workflowId;
	private String xmlContent;

	public WorkflowContent(String workflowId, String xmlContent) {
		this.workflowId = workflowId;
		this.xmlContent = xmlContent;
	}

	public String getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(String workflowId) {
		this.workflowId = workflowId;
	}

	public String getXmlContent() {
		return xmlContent;
	}

	public void setXmlContent(String xmlContent) {
		this.xmlContent = xmlContent;
	}
}
