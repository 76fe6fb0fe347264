/*
 * Chooses between the plain workflow icon and a StateIcon wrapping it, scanning the workflow's
 * runs only when state is asked for.
 */
package ch.dunes.vso.state;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.state.StateIcon;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;

import javax.swing.Icon;

/**
 * A workflow's icon. With its state, a workflow that has a run in progress shows the state of that
 * run ("running" before "waiting").
 */
public class WorkflowStateHelper {

	private static final Icon icon = UIUtils.getIconImage(UIUtils.class, "/ch/dunes/gui/graphics/icons/workflow_vco5.1_small.png");

	public static Icon getIcon(Workflow workflow, boolean withState) {
		if (withState) {
			String state = null;
			// A "running" run returns at once, while "waiting" is only remembered: runs [waiting,
			// running] give running, and [waiting, completed] give waiting.
			for (WorkflowToken token : workflow.getWorkflowTokens()) {
				if ("running".equals(token.getState())) {
					return new StateIcon(icon, "running");
				} else if ("waiting".equals(token.getState())) {
					state = "waiting";
				}
			}
			if (state != null) {
				return new StateIcon(icon, state);
			}
		}
		return icon;
	}
}
