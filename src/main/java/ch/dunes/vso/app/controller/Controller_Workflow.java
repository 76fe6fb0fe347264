package ch.dunes.vso.app.controller;

import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.defaults.DefaultViewerController;
import ch.dunes.util.Localizator;

import java.util.concurrent.ExecutorService;

import javax.swing.ActionMap;

/**
 * A workflow: its menu lists the commands of the keys that the workflow view binds (run, debug,
 * schedule, delete) once their actions are in the action map (the view's, whose parent is the
 * pane's), then refresh of its runs.
 */
public class Controller_Workflow extends DefaultViewerController {

	public static final String CMD_RUN = "cmd.workflow.run";
	public static final String CMD_DEBUG = "cmd.workflow.debug";
	public static final String CMD_SCHEDULE = "cmd.workflow.schedule";
	public static final String CMD_DELETE = "cmd.workflow.delete";

	public Controller_Workflow(Localizator localizator, ActionMap actionMap, ExecutorService service) {
		super(localizator, actionMap);
		// The run, duplicate and delete actions are put in the action map here (issue 5).
	}

	@Override
	protected Object[] getMenuEntries(Object object) {
		return actions(CMD_RUN, CMD_DEBUG, CMD_SCHEDULE, "sep", CMD_DELETE, "sep", ViewerPane.CMD_REFRESH_SELECTED);
	}
}
