package ch.dunes.vso.state;

import ch.dunes.gui.state.StateIcon;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A workflow's icon. With its state, a workflow that has a run in progress shows the state of that
 * run ("running" before "waiting").
 */
public class WorkflowStateHelper {

	private static final Icon icon = icon("/ch/dunes/gui/graphics/icons/workflow_vco5.1_small.png");

	public static Icon getIcon(Workflow workflow, boolean withState) {
		if (withState) {
			String state = null;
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

	/**
	 * The image at an absolute class-path name; a blank 16x16 icon when there is none.
	 */
	static Icon icon(String path) {
		URL url = WorkflowStateHelper.class.getResource(path);
		return url != null ? new ImageIcon(url) : new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	}
}
