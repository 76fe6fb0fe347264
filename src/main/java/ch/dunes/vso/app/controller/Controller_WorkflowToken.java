/*
 * Registers run again, save inputs as a new workflow, and delete for a workflow run in the view's
 * action map, and lists them with refresh in the run's context menu. All three reach the run's
 * workflow through workflowOf, which reads the run's data path and gives that workflow the run's
 * factory. The commands read the controller's data object when they fire, so they act on the run
 * current at that moment, which must be a WorkflowToken.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.viewer.defaults.DefaultViewerController;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.views.DataPathHelper;

import javax.swing.ActionMap;
import javax.swing.JOptionPane;

/**
 * A run of a workflow: its menu lists run again, save its inputs as a new workflow, delete and
 * refresh of its child runs. No debugger or scheduler is in the program: the keys that the
 * workflow view binds to them have no action.
 */
public class Controller_WorkflowToken extends DefaultViewerController {

    public static final String CMD_RUN_AGAIN = "cmd.workflowToken.runAgain";
    public static final String CMD_DEBUG_AGAIN = "cmd.workflowToken.debugAgain";
    public static final String CMD_SCHEDULE = "cmd.workflowToken.schedule";
    public static final String CMD_DELETE = "cmd.workflowToken.delete";
    public static final String CMD_SAVE_INPUTS = "cmd.workflowToken.saveInputs";

    public Controller_WorkflowToken(Localizator localizator, ActionMap actionMap) {
        super(localizator, actionMap);
        actionMap.put(CMD_RUN_AGAIN, command("RUN_AGAIN", () -> runAgain(getViewerPane(), (WorkflowToken) getDataObject())));
        // Duplicates the run's workflow, using the inputs this run was given as the new workflow's
        // default values.
        actionMap.put(CMD_SAVE_INPUTS, command("SAVE_INPUTS_AS_NEW_WORKFLOW", () -> Action_DuplicateWorkflow
                .duplicateWorkflowWithDefaultInputs(getViewerPane(), workflowOf((WorkflowToken) getDataObject()),
                        ((WorkflowToken) getDataObject()).getInputParameters())));
        actionMap.put(CMD_DELETE, command("DELETE", () -> delete(getViewerPane(), (WorkflowToken) getDataObject())));
    }

    /** The workflow that the run is a run of, as the server has it now. */
    static Workflow workflowOf(WorkflowToken token) {
        // The element just before the last one in the run's data path is taken as the workflow;
        // for a path of four objects, index 2 is used. A path of fewer than two objects throws
        // ArrayIndexOutOfBoundsException, and a non-Workflow element throws ClassCastException.
        Object[] path = DataPathHelper.dataPathForObject(token).getObjects();
        Workflow workflow = (Workflow) path[path.length - 2];
        // Later calls made through the workflow use the same factory as the run.
        workflow.setFactory(token.getFactory());
        return workflow;
    }

    /**
     * Runs the workflow again with the run's inputs as initial values; the workflow is selected
     * first, so that the new run shows under it and is selected.
     */
    static void runAgain(ViewerPane pane, WorkflowToken token) {
        Workflow workflow = workflowOf(token);
        pane.setSelection(new ViewerSelection("workflow", workflow));
        // The factory is the run's own, the same one workflowOf just gave the workflow, and the
        // run's input parameters are passed as the initial values.
        Action_ExecuteWorkflow.executeWorkflow(pane, workflow, (IVSOFactoryClient) token.getFactory(), false, null,
                token.getInputParameters(), true);
    }

    /** Deletes the run on the server once the user agrees; its workflow shows the change. */
    static void delete(ViewerPane pane, WorkflowToken token) {
        // {0} is replaced by the run's name through plain string replacement. Any answer other
        // than yes cancels the delete.
        if (JOptionPane.showConfirmDialog(pane, pane.getResourceString("CONFIRM_DELETE").replace("{0}", token.getName()),
                pane.getResourceString("DELETE"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            // The workflow is looked up inside the try, before the server call, so a path that
            // cannot be resolved deletes nothing and goes to the error handler.
            Workflow workflow = workflowOf(token);
            ((IVSOFactoryClient) token.getFactory()).deleteWorkflowToken(token.getId());
            // The pane is told that the run's workflow changed, since the deleted run was one of
            // its children.
            pane.didModifyObject(workflow);
        } catch (Exception e) {
            pane.errorHandler(e);
        }
    }

    @Override
    protected Object[] getMenuEntries(Object object) {
        // The order is run again, save inputs, separator, delete, separator, then refresh.
        return actions(CMD_RUN_AGAIN, CMD_SAVE_INPUTS, "sep", CMD_DELETE, "sep",
                ViewerPane.CMD_REFRESH_SELECTED);
    }
}
