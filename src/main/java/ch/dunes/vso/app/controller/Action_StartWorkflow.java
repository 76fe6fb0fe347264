/*
 * Starts a workflow chosen by the user through Action_ExecuteWorkflow.executeWorkflow.
 * startWorkflow lets the user search the workflows known to the factory and runs the choice with
 * no starter attributes. startWorkflowFrom works on a given set: it shows an info dialog when the
 * set is null or empty, uses a single workflow directly, and asks the user to pick when there are
 * several. It then passes the starters along and shows a waiting dialog for the returned token.
 * Errors in both paths go to the viewer pane's error handler.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.application.ApplicationFrame;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.workflow.input.WorkflowExecutionWaitingDialog;
import ch.dunes.model.Attribute;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.chooser.GenericChooser;
import ch.dunes.vso.list.WorkflowFinderListPanel;
import ch.dunes.vso.list.WorkflowListPanel;

import java.awt.Frame;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;

public class Action_StartWorkflow
{

  /**
   * Resource bundle that supplies the chooser title in both choose methods.
   */
  protected static Localizator _localizator = new Localizator(Action_CreateTask.class.getClassLoader(),
      "ch/dunes/vso/app/resources/VSO");


  public static void startWorkflow(ViewerPane viewerPane, IVSOFactoryClient factory)
  {
    ApplicationFrame frame = Application.getDefaultApplication().getFocusFrame();
    try
    {
      // A null workflow means the chooser was cancelled or returned nothing, so nothing is run.
      Workflow wf = chooseWorkflow(frame, factory);
      if (wf != null)
      {
        Action_ExecuteWorkflow.executeWorkflow(viewerPane, wf, factory, false, null);
      }
    }
    catch (Exception e)
    {
      viewerPane.errorHandler(e);
    }
  }


  private static Workflow chooseWorkflow(ApplicationFrame frame, IVSOFactoryClient factory) throws RemoteException,
      DunesServerException
  {
    WorkflowFinderListPanel list = new WorkflowFinderListPanel();
    list.setVSOFactory(factory);

    GenericChooser chooser = new GenericChooser(list, false, _localizator.getResourceString("CHOOSE_WORKFLOW_FOR_EXECUTE"));

    // Only the first selected element is used; a null or empty result gives null.
    Collection result = chooser.show(frame);
    if ((result != null) && (result.size() > 0))
    {
      Iterator iter = result.iterator();
      if (iter.hasNext())
      {
        return (Workflow) iter.next();
      }
    }
    return null;
  }


  /**
   * Starts one of the given workflows with the given starter attributes, letting the user choose
   * one when several are supplied.
   */
  public static void startWorkflowFrom(ViewerPane viewerPane, Collection<Workflow> workflows, Collection<Attribute> starters)
  {
    ApplicationFrame frame = Application.getDefaultApplication().getFocusFrame();
    try
    {
      if (workflows == null || workflows.isEmpty())
      {
        Frame f = UIUtils.getParentFrame(viewerPane);
        String text = viewerPane.getResourceString("NO_WORKFLOW_ASSOCIATED_TEXT");
        String header = viewerPane.getResourceString("NO_WORKFLOW_ASSOCIATED_HEADER");
        DialogHelper.infoDialog(f, header, text);
        return;
      }
      Workflow wf = null;
      if(workflows.size()>1){
        wf = chooseWorkflowFrom(frame, workflows);
      }else{
        // With exactly one workflow no chooser is shown.
        wf = workflows.iterator().next();
      }
      if (wf != null)
      {
        // The factory comes from the chosen workflow itself, since this path receives none as a
        // parameter.
        IVSOFactoryClient factory = (IVSOFactoryClient)wf.getFactory();
        WorkflowToken token = Action_ExecuteWorkflow.executeWorkflow(viewerPane, wf, factory, false, starters);
        // A null token skips the waiting dialog.
        if (token != null) {
          WorkflowExecutionWaitingDialog waitingDialog = new WorkflowExecutionWaitingDialog(viewerPane, token);
          waitingDialog.setVisible(true);
        }
      }
    }
    catch (Exception e)
    {
      viewerPane.errorHandler(e);
    }

  }


  /**
   * Chooses a workflow from the supplied list of workflows
   */
  private static Workflow chooseWorkflowFrom(ApplicationFrame frame, Collection<Workflow> workflows) throws RemoteException, DunesServerException
  {
    // Unlike chooseWorkflow, the list holds only the supplied workflows instead of querying a
    // factory.
    WorkflowListPanel list = new WorkflowListPanel();
    list.setElements(workflows);

    GenericChooser chooser = new GenericChooser(list, false, _localizator.getResourceString("CHOOSE_WORKFLOW_FOR_EXECUTE"));

    Collection result = chooser.show(frame);
    if ((result != null) && (result.size() > 0))
    {
      Iterator iter = result.iterator();
      if (iter.hasNext())
      {
        return (Workflow) iter.next();
      }
    }
    return null;
  }

}
