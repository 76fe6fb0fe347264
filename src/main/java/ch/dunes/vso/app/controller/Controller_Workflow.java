/*
 * Registers run, duplicate and delete commands for a workflow in the view's action map and lists
 * them, with separators and refresh, in its context menu. Each command reads the controller's data
 * object when it fires, so it acts on the workflow current at that moment. Delete asks for
 * confirmation, removes the workflow on the server, then drops it from its category's local list
 * and tells the pane that the category changed.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.defaults.DefaultViewerController;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.Localizator;

import java.util.concurrent.ExecutorService;

import javax.swing.ActionMap;
import javax.swing.JOptionPane;

/**
 * A workflow: its menu lists run, duplicate, delete and refresh of its runs, whose actions are in
 * the view's action map (whose parent is the pane's). No debugger or scheduler is in the program:
 * the keys that the view binds to them have no action.
 */
public class Controller_Workflow extends DefaultViewerController {

    public static final String CMD_RUN = "cmd.workflow.run";
    public static final String CMD_DELETE = "cmd.workflow.delete";
    public static final String CMD_DUPLICATE = "cmd.workflow.duplicate";

    public Controller_Workflow(Localizator localizator, ActionMap actionMap, ExecutorService service) {
        super(localizator, actionMap);
        // Running uses the factory taken from the workflow itself, cast to IVSOFactoryClient, so
        // the run goes to the server the workflow came from.
        actionMap.put(CMD_RUN, command("RUN_WORKFLOW", () -> Action_ExecuteWorkflow.executeWorkflow(getViewerPane(),
                workflow(), (IVSOFactoryClient) workflow().getFactory(), false, null)));
        actionMap.put(CMD_DUPLICATE, command("DUPLICATE_WORKFLOW",
                () -> Action_DuplicateWorkflow.duplicateWorkflow(getViewerPane(), workflow())));
        actionMap.put(CMD_DELETE, command("DELETE", () -> delete(getViewerPane(), workflow())));
    }

    /**
     * Throws ClassCastException when the data object is not a Workflow.
     */
    private Workflow workflow() {
        return (Workflow) getDataObject();
    }

    /** Deletes the workflow on the server once the user agrees; its category shows the change. */
    static void delete(ViewerPane pane, Workflow workflow) {
        // {0} in the localized text is swapped for the workflow name by plain string replacement,
        // not MessageFormat, so any other placeholders or quotes stay as written. Any answer other
        // than yes, including closing the dialog, cancels the delete.
        if (JOptionPane.showConfirmDialog(pane, pane.getResourceString("CONFIRM_DELETE").replace("{0}", workflow.getName()),
                pane.getResourceString("DELETE"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        // The server delete comes first. If it throws, the category's list and the view stay as
        // they were, and the error handler reports the failure.
        try {
            ((IVSOFactoryClient) workflow.getFactory()).deleteWorkflow(workflow.getId());
            workflow.getWorkflowCategory().getWorkflows().remove(workflow);
            // The category is reported as modified, not the workflow, because its list is the one
            // that just lost an entry.
            pane.didModifyObject(workflow.getWorkflowCategory());
        } catch (Exception e) {
            pane.errorHandler(e);
        }
    }

    @Override
    protected Object[] getMenuEntries(Object object) {
        // The order is run, duplicate, separator, delete, separator, then refresh.
        return actions(CMD_RUN, CMD_DUPLICATE, "sep", CMD_DELETE, "sep", ViewerPane.CMD_REFRESH_SELECTED);
    }
}
