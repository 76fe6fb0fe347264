/*
 * Starts a workflow run from the viewer. All four executeWorkflow overloads funnel into the
 * eight-argument one. That method loads the content, optionally validates the workflow, then
 * either runs it at once or shows an ExecuteWorkflowWizard to collect inputs and possibly another
 * user. runWorkflow executes through the factory inside a progress dialog and records the token in
 * the workflow's token list, the token registry and the launch history, then updates the viewer.
 * The result is the new token, or null when validation fails, the wizard is cancelled or execution
 * fails.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.ProcessDialog;
import ch.dunes.gui.Processable;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.presentation.input.PresentationWizard;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.defaults.DefaultViewerController;
import ch.dunes.gui.workflow.input.ExecuteWorkflowWizard;
import ch.dunes.gui.workflow.validate.StandardValidationRuleFactory;
import ch.dunes.gui.workflow.validate.WorkflowValidator;
import ch.dunes.model.Attribute;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.app.today.WorkflowLaunchHistory;
import ch.dunes.vso.app.today.WorkflowTokenRegistry;
import ch.dunes.vso.sdk.api.IUserToken;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JFrame;

public class Action_ExecuteWorkflow {

    /**
     * Convenience overload: no start parameters, overrideDefaults false and no pre-execution
     * callback.
     */
    public static WorkflowToken executeWorkflow(ViewerPane viewerPane, final Workflow workflow,
            final IVSOFactoryClient factory, boolean changeUser,Collection<Attribute> starters) {
        return executeWorkflow(viewerPane,workflow,factory,changeUser,starters,null,false, null);
    }

    public static WorkflowToken executeWorkflow(ViewerPane viewerPane, final Workflow workflow,
            final IVSOFactoryClient factory, boolean changeUser,Collection<Attribute> starters,
            Processable preexecutionCallback) {
        return executeWorkflow(viewerPane,workflow,factory,changeUser,starters,null,false, preexecutionCallback);
    }


    public static WorkflowToken executeWorkflow(ViewerPane viewerPane, final Workflow workflow,
            final IVSOFactoryClient factory, boolean changeUser,Collection<Attribute> starters,
            Collection<WorkflowTokenAttribute> startParameters, boolean overrideDefaults) {
        return executeWorkflow(viewerPane, workflow, factory, changeUser, starters, startParameters, overrideDefaults, null);
    }

    public static WorkflowToken executeWorkflow(ViewerPane viewerPane, final Workflow workflow,
            final IVSOFactoryClient factory, boolean changeUser,Collection<Attribute> starters,
            Collection<WorkflowTokenAttribute> startParameters, boolean overrideDefaults, Processable preexecutionCallback) {
        final JFrame frame = (JFrame)UIUtils.getParentFrame(viewerPane);
        // Content must be loaded before validation and before the wizard reads parameters and
        // presentation.
        workflow.loadContent();

        // Validation happens only when a default application exists and its
        // VALIDATE_WORKFLOW_BEFORE_EXECUTE preference is true; otherwise it is skipped.
        if(Application.getDefaultApplication()!=null) {
            boolean checkBeforeStart = Application.getDefaultApplication().getBooleanPreference("VALIDATE_WORKFLOW_BEFORE_EXECUTE");
            if(checkBeforeStart) {
                boolean isValid = validateWorkflow(workflow, viewerPane, frame);
                if(!isValid) {
                    return null;
                }
            }
        }

        // The factory's token is the execution user unless changeUser is set and the wizard
        // returns another one.
        IUserToken userToken = factory.getToken();
        
        
        // The wizard is skipped only when there are no inputs and no user change; the run then
        // gets an empty attribute list.
        if( !hasInputParameters(workflow) && !changeUser) {
            return runWorkflow(viewerPane, workflow, factory, frame,
                    new ArrayList<WorkflowTokenAttribute>(),userToken, preexecutionCallback);
        } else {
            ExecuteWorkflowWizard wizard = 
                createWorkflowStartWizard(workflow, factory, changeUser, starters, startParameters, overrideDefaults, frame);

            wizard.showDialog();

            // A cancelled wizard falls through to return null without executing.
            if (wizard.isFinished()) {
                if (changeUser) {
                    userToken = wizard.getUserToken();
                }

                return runWorkflow(viewerPane, workflow, factory, frame, 
                        wizard.getWorkflowTokenAttributes(), userToken, preexecutionCallback);
            }
        }
        return null;
    }

    protected static ExecuteWorkflowWizard createWorkflowStartWizard(Workflow workflow,
            IVSOFactoryClient factory, boolean changeUser, Collection<Attribute> starters,
            Collection<WorkflowTokenAttribute> startParameters, boolean overrideDefaults,
            JFrame frame) {
        ExecuteWorkflowWizard wizard = new ExecuteWorkflowWizard(frame, changeUser, false, overrideDefaults);

        wizard.setPresentation(workflow.getPresentation());
        wizard.setInitialParameters(workflow.getParameters());
        wizard.setItemName(workflow.getName());
        // startParameters may be null when a shorter overload was used.
        wizard.setInitialValues(startParameters);
        wizard.setAttributes(PresentationWizard.createAdditionalAttributes(workflow,starters));
        wizard.setFactory(factory);

        return wizard;
    }

    /**
     * A null or empty parameter list counts as having no inputs.
     */
    protected static boolean hasInputParameters(Workflow workflow) {
        return workflow.getParameters() != null &&
                workflow.getParameters().size() > 0;
    }

    /**
     * Validates the workflow and, when there are errors, shows an error dialog and returns false.
     * The text variant depends on the count: exactly one error uses
     * WORKFLOW_UNABLE_EXECUTE_TEXT_ONE, otherwise WORKFLOW_UNABLE_EXECUTE_TEXT. MessageFormat
     * substitutes the count as argument 0, so 3 errors fill {0} with "3".
     */
    protected static boolean validateWorkflow(Workflow workflow, ViewerPane viewerPane, JFrame frame) {
        WorkflowValidator validator = new WorkflowValidator(workflow, new StandardValidationRuleFactory());
        validator.validate(true);
        if(validator.getErrorCount()>0) {
            String title = viewerPane.getResourceString("WORKFLOW_UNABLE_EXECUTE_TITLE");
            String header = viewerPane.getResourceString("WORKFLOW_UNABLE_EXECUTE_HEADER");

            String text = viewerPane.getResourceString("WORKFLOW_UNABLE_EXECUTE_TEXT");
            if(validator.getErrorCount()==1) {
                text = viewerPane.getResourceString("WORKFLOW_UNABLE_EXECUTE_TEXT_ONE");
            }
            MessageFormat format = new MessageFormat(text);
            String realText = format.format(new Object[] { Integer.valueOf( validator.getErrorCount()) });

            // The dialog offers a single CONTINUE button, and the method returns false whichever
            // way it is closed.
            String[] actions = { viewerPane.getResourceString("CONTINUE") };
            int[] options = { -1 };
            DunesDialog2.runErrorDialog(frame, title, header, realText, actions, options);

            return false;
        }

        return true;
    }

    private static WorkflowToken runWorkflow(final ViewerPane viewerPane, final Workflow workflow, final IVSOFactoryClient factory,
            JFrame frame, final Collection<WorkflowTokenAttribute> attributes, final IUserToken executionUserToken
            , Processable preexecutionCallback) {
        // Body run by ProcessDialog: starts the workflow on the server, then adds the token to the
        // workflow's token list under the factory's locker. The contains check keeps the token
        // from being listed twice. The cast requires the factory to be a VSOFactoryClient.
        Processable process = new Processable() {
            @Override
            public Object execute() throws DunesServerException, RemoteException  {
                WorkflowToken token = factory.executeWorkflow(workflow,attributes, executionUserToken);
                synchronized (((VSOFactoryClient)factory).getLocker()) {
                	if (!workflow.getWorkflowTokens().contains(token)) workflow.getWorkflowTokens().add(token);
				}
                
                return token;
            }
        };
        String pName = workflow.getName();
        String pTitle = viewerPane.getResourceString("STARTING_WORKFLOW");
        try {
            // The callback runs before the progress dialog; if it throws, the workflow is not
            // started and the catches below handle the exception.
            if(preexecutionCallback!=null) {
                preexecutionCallback.execute();
            }
            WorkflowToken token = (WorkflowToken)ProcessDialog.executeProcess(frame, process, pTitle, pName);
            WorkflowTokenRegistry.getInstance().addToken(token);
            // If the viewer currently shows this workflow or one of its tokens and is not editing,
            // the new token joins the selection; otherwise the workflow is only marked modified.
            if(isWorkflowInSelection(viewerPane, workflow)&&!viewerPane.isEditing()) {
                viewerPane.insertObjectInSelection(token, true);
            }else {
                viewerPane.didModifyObject(workflow);
            }
            WorkflowLaunchHistory.getCommonWorkflowLaunchHistory().addToHistory(workflow);
            return token;
        } catch (DunesServerException e) {
            ExecutionExceptionHandler.handleException(e, executionUserToken);
        } catch (Exception e) {
            viewerPane.getLogger().error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * The controller check comes first, so with any controller other than DefaultViewerController
     * even a selected token of this workflow gives false. Otherwise the result is true when the
     * controller's data object is a workflow with the same id, or the selection is a token whose
     * workflow id equals this workflow's id.
     */
    public static boolean isWorkflowInSelection(ViewerPane viewerPane, Workflow workflow) {
        if(!(viewerPane.getCurrentViewerController() instanceof DefaultViewerController)) {
            return false;
        }
        DefaultViewerController currentController = (DefaultViewerController)viewerPane.getCurrentViewerController();
        if(currentController.getDataObject() instanceof Workflow &&
           workflow.getId().equals(((Workflow)currentController.getDataObject()).getId())) {
            return true;
        }

        Object currentSelection = viewerPane.getSelection().getObject();
            if(currentSelection instanceof WorkflowToken) {
                WorkflowToken currentToken = (WorkflowToken)currentSelection;
                String rootWorkflowId = currentToken.getWorkflowId();
                if(workflow.getId().equals(rootWorkflowId)) {
                    return true;
                }
            }
        return false;
    }
}
