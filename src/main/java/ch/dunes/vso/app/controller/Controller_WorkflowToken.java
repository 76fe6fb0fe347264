package ch.dunes.vso.app.controller;

import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.defaults.DefaultViewerController;
import ch.dunes.util.Localizator;

import javax.swing.ActionMap;

/**
 * A run of a workflow: its menu lists the commands of the keys that the workflow view binds (run
 * again, debug again, schedule, delete) once their actions are in the action map, then refresh of
 * its child runs.
 */
public class Controller_WorkflowToken extends DefaultViewerController {

	public static final String CMD_RUN_AGAIN = "cmd.workflowToken.runAgain";
	public static final String CMD_DEBUG_AGAIN = "cmd.workflowToken.debugAgain";
	public static final String CMD_SCHEDULE = "cmd.workflowToken.schedule";
	public static final String CMD_DELETE = "cmd.workflowToken.delete";

	public Controller_WorkflowToken(Localizator localizator, ActionMap actionMap) {
		super(localizator, actionMap);
		// The run again, save inputs as new workflow and delete actions are put in the action map here (issue 5).
	}

	@Override
	protected Object[] getMenuEntries(Object object) {
		return actions(CMD_RUN_AGAIN, CMD_DEBUG_AGAIN, CMD_SCHEDULE, "sep", CMD_DELETE, "sep", ViewerPane.CMD_REFRESH_SELECTED);
	}
}
