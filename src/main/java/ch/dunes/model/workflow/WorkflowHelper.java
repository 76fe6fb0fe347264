/*
 * Builds a detached workflow that starts from another workflow's state.
 */
package ch.dunes.model.workflow;

/**
 * Copies of workflows.
 */
public class WorkflowHelper {

	/**
	 * A copy of a workflow under a new name and id (null: to be given by the server), outside any
	 * category, with the same definition (read into the copy), object name, version and history.
	 */
	public static Workflow cloneWorkflow(Workflow workflow, String name, String id) {
		Workflow copy = new Workflow(id, name, null);
		copy.setFactory(workflow.getFactory());
		copy.setObjectName(workflow.getObjectName());
		copy.setVersion(workflow.getVersion());
		// The copy holds the same VersionHistory object as the source, not a copy of it.
		copy.setVersionHistory(workflow.getVersionHistory());
		WorkflowContent content = workflow.getWorkflowContent();
		// A new content object keeps later edits of the copy's XML away from the source. A source
		// without content gives both fields null.
		copy.setWorkflowContent(new WorkflowContent(content == null ? null : content.getWorkflowId(),
				content == null ? null : content.getXmlContent()));
		// With null XML this does nothing, and the copy starts with no inputs, an empty
		// presentation and no allowed operations.
		copy.loadContent();
		return copy;
	}
}
