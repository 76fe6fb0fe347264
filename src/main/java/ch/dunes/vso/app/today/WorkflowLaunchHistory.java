/*
 * Keeps one process-wide list, most recent first. Both methods lock the instance, and readers get
 * a copy that later launches do not change.
 */
package ch.dunes.vso.app.today;

import ch.dunes.model.workflow.Workflow;

import java.util.LinkedList;
import java.util.List;

/**
 * The workflows last started from this client, the latest first, each once.
 */
public class WorkflowLaunchHistory {

	private static final WorkflowLaunchHistory common = new WorkflowLaunchHistory();
	private final LinkedList<Workflow> history = new LinkedList<Workflow>();

	public static WorkflowLaunchHistory getCommonWorkflowLaunchHistory() {
		return common;
	}

	public synchronized void addToHistory(Workflow workflow) {
		// Removing first moves a relaunched workflow to the front instead of listing it twice,
		// using equals.
		history.remove(workflow);
		history.addFirst(workflow);
	}

	public synchronized List<Workflow> getHistory() {
		return new LinkedList<Workflow>(history);
	}
}
