/*
 * Records one run of a workflow. It keeps the workflow's id and name, copied at creation, along
 * with a start date, a state that can change, its child runs and its start inputs. Like Workflow,
 * it hands its factory down to every child run. Given an IVSOFactory, it also reloads the child
 * runs from it.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.DunesObject;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One run of a workflow: its start date, its state ("running", "waiting", "completed", "failed",
 * "canceled") and the runs it started (child runs, of other workflows). A new token adds itself to
 * its workflow's runs.
 */
public class WorkflowToken extends DunesObject {

	private static final long serialVersionUID = 1L;

	private final String workflowId;
	private final Date startDate;
	private String state;
	/**
	 * Both lists are CopyOnWriteArrayList, so they can be iterated while other code adds to them.
	 */
	private final List<WorkflowToken> childWorkflowTokens = new CopyOnWriteArrayList<WorkflowToken>();
	private final List<WorkflowTokenAttribute> inputParameters = new CopyOnWriteArrayList<WorkflowTokenAttribute>();

	public WorkflowToken(String id, Workflow workflow, Date startDate, String state) {
		// The workflow must not be null. Only its id and name are kept, not the workflow object
		// itself.
		super(id, workflow.getName());
		this.workflowId = workflow.getId();
		this.startDate = startDate;
		this.state = state;
		// Because of this registration, each new token appears in its workflow's runs at once.
		workflow.getWorkflowTokens().add(this);
	}

	public String getWorkflowId() {
		return workflowId;
	}

	public Date getStartDate() {
		return startDate;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public Collection<WorkflowToken> getChildWorkflowTokens() {
		return childWorkflowTokens;
	}

	@Override
	public void setFactory(Object factory) {
		super.setFactory(factory);
		// Each child does the same for its own children, so the whole tree below this run gets the
		// factory.
		for (WorkflowToken token : childWorkflowTokens) {
			token.setFactory(factory);
		}
	}

	/**
	 * Loads the child runs again from the server that the run came from.
	 */
	public void invalidateChildTokens() {
		// Without an IVSOFactory nothing happens and the current child runs stay as they are.
		if (getFactory() instanceof IVSOFactory) {
			Collection<WorkflowToken> tokens = ((IVSOFactory) getFactory()).getChildWorkflowTokens(getId());
			childWorkflowTokens.clear();
			childWorkflowTokens.addAll(tokens);
			// The children just loaded lack the factory; setting it again reaches them too.
			setFactory(getFactory());
		}
	}

	/** The input values that the run was started with. */
	public List<WorkflowTokenAttribute> getInputParameters() {
		return inputParameters;
	}
}
