/*
 * Keeps run tokens in one process-wide copy-on-write list, so readers iterate a stable snapshot
 * while new runs are added, without locking.
 */
package ch.dunes.vso.app.today;

import ch.dunes.model.workflow.WorkflowToken;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The runs started from this client since it started, oldest first, each once.
 */
public class WorkflowTokenRegistry {

	private static final WorkflowTokenRegistry instance = new WorkflowTokenRegistry();
	private final CopyOnWriteArrayList<WorkflowToken> tokens = new CopyOnWriteArrayList<WorkflowToken>();

	public static WorkflowTokenRegistry getInstance() {
		return instance;
	}

	public void addToken(WorkflowToken token) {
		if (token != null) {
			// addIfAbsent compares with equals, so a token added again keeps its first position.
			tokens.addIfAbsent(token);
		}
	}

	public List<WorkflowToken> getTokens() {
		return tokens;
	}
}
