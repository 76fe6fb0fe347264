/*
 * Wraps the shared workflow icon with a run's state, or returns it bare when the run has no state.
 */
package ch.dunes.vso.state;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.state.StateIcon;
import ch.dunes.model.workflow.WorkflowToken;

import javax.swing.Icon;

/**
 * A run's icon, marked with the run's state.
 */
public class WorkflowTokenStateHelper {

	private static final Icon icon = UIUtils.getIconImage(UIUtils.class, "/ch/dunes/gui/graphics/icons/workflow_vco5.1_small.png");

	public static Icon getWorkflowTokenIcon(WorkflowToken token) {
		// Any non-null state text, not only "running" or "waiting", is passed to StateIcon
		// unchanged.
		return token.getState() == null ? icon : new StateIcon(icon, token.getState());
	}
}
