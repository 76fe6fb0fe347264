/*
 * Runs fixed SQL statements on workflow and task tables through the JDBCHelper base class. The
 * operations cancel workflows that are not completed, failed or canceled, delete all workflow
 * execution data, delete all tasks, or set one state value on every task. Each public operation
 * catches any exception, prints its stack trace to the helper's output writer and returns false;
 * otherwise it returns true. This class neither commits nor rolls back. A caller that wants
 * all-or-nothing must turn off autocommit and commit or roll back on the result, as
 * TablesMaintenanceHandler does.
 */
package ch.dunes.tools;

import ch.dunes.tools.util.JDBCHelper;

import java.io.PrintWriter;
import java.io.Reader;

public class DatabaseTablesHandler extends JDBCHelper {
  /** Constant for the SQL queries of the database tables. */
  private static final String SQL_DELETE_WORKFLOWTOKEN = "DELETE FROM VMO_WorkflowToken";
  private static final String SQL_DELETE_WORKFLOWTOKENCONTENT = "DELETE FROM VMO_WorkflowTokenContent";
  private static final String SQL_DELETE_SUBWORKFLOWTOKEN = "DELETE FROM VMO_SubWorkflowToken";
  private static final String SQL_DELETE_SUBWORKFLOWTOKENCONTENT = "DELETE FROM VMO_SubWorkflowTokenContent";
  private static final String SQL_DELETE_WORKFLOWINPUT = "DELETE FROM VMO_WorkflowInput";
  private static final String SQL_DELETE_WORKFLOWINPUTCONTENT = "DELETE FROM VMO_WorkflowInputContent";
  private static final String SQL_DELETE_TASK = "DELETE FROM VMO_Task";
  /**
   * Sets the same taskState value on every task row, with no condition.
   */
  private static final String SQL_SUSPEND_ALL_TASKS = "UPDATE VMO_Task SET taskState = 4";
  /**
   * A token counts as pending when globalState is none of completed, failed or canceled; the
   * subqueries below use the same test to find inputs to delete.
   */
  private static final String SQL_CANCEL_WORKFLOWTOKEN = "UPDATE VMO_WorkflowToken SET globalState = 'canceled', currentItemState = 'canceled' WHERE globalState != 'completed' AND globalState != 'failed' AND globalState != 'canceled'";
  private static final String SQL_CANCEL_SUBWORKFLOWTOKEN = "UPDATE VMO_SubWorkflowToken SET globalState = 'canceled' WHERE globalState != 'completed' AND globalState != 'failed' AND globalState != 'canceled'";
  //-------------
  private static final String SQL_CANCEL_WORKFLOWINPUT = "DELETE from VMO_WorkflowInput WHERE workflowTokenId IN (SELECT id FROM VMO_WorkflowToken WHERE globalState != 'completed' AND globalState != 'failed' AND globalState != 'canceled')";
  /**
   * The nested subquery reaches tokens through VMO_WorkflowInput, so it finds rows only while
   * those input rows and the pending token states still exist.
   */
  private static final String SQL_CANCEL_WORKFLOWINPUTCONTENT = "DELETE from VMO_WorkflowInputContent WHERE workflowInputId IN (SELECT id FROM VMO_WorkflowInput WHERE workflowTokenId IN (SELECT id FROM VMO_WorkflowToken WHERE globalState != 'completed' AND globalState != 'failed' AND globalState != 'canceled'))";

  //---------------------------------------------------------------------------------------------
  public DatabaseTablesHandler(Reader input, PrintWriter output) {
    super(input, output);
  }
  //---------------------------------------------------------------------------------------------
  public DatabaseTablesHandler() {
    super();
  }
  //---------------------------------------------------------------------------------------------
  public boolean cancelPendingWorkflows() {
    // Order matters. Input content goes first because its subquery passes through the input rows,
    // and inputs go next. Tokens are marked canceled only after both, because once they are
    // canceled the subqueries match nothing and the inputs of just-canceled workflows would be
    // left behind.
    try {
      //--VMO_WorkflowInputContent
      evalSQLCommand(SQL_CANCEL_WORKFLOWINPUTCONTENT);
      //--VMO_WorkflowInput
      evalSQLCommand(SQL_CANCEL_WORKFLOWINPUT);
      //--VMO_WorkflowToken
      evalSQLCommand(SQL_CANCEL_WORKFLOWTOKEN);
      //--VMO_SubWorkflowToken
      evalSQLCommand(SQL_CANCEL_SUBWORKFLOWTOKEN);
      return true;
    }
    catch (Exception ex) {
      // A failure skips the remaining statements; those already run stay applied unless the caller
      // rolls back.
      ex.printStackTrace(out);
      return false;
    }
  }
  //---------------------------------------------------------------------------------------------
  public boolean removeWorkflowExecutions() {
    // All six tables are emptied unconditionally; if one delete throws, the later tables keep
    // their rows and the earlier ones stay emptied unless the caller rolls back.
    try {
      //--VMO_WorkflowToken
      evalSQLCommand(SQL_DELETE_WORKFLOWTOKEN);
      //--VMO_WorkflowTokenContent
      evalSQLCommand(SQL_DELETE_WORKFLOWTOKENCONTENT);

      //--VMO_SubWorkflowToken
      evalSQLCommand(SQL_DELETE_SUBWORKFLOWTOKEN);
      //--VMO_SubWorkflowTokenContent
      evalSQLCommand(SQL_DELETE_SUBWORKFLOWTOKENCONTENT);

      //--VMO_WorkflowInput
      evalSQLCommand(SQL_DELETE_WORKFLOWINPUT);
      //--VMO_WorkflowInputContent
      evalSQLCommand(SQL_DELETE_WORKFLOWINPUTCONTENT);
      return true;
    }
    catch (Exception ex) {
      ex.printStackTrace(out);
      return false;
    }
  }
  //---------------------------------------------------------------------------------------------
  public boolean removeTasks() {
    try {
      //--VMO_Task
      evalSQLCommand(SQL_DELETE_TASK);
      return true;
    }
    catch (Exception ex) {
      ex.printStackTrace(out);
      return false;
    }
  }
  //---------------------------------------------------------------------------------------------
  public boolean suspendAllTasks() {
    try {
      //--VMO_Task
      evalSQLCommand(SQL_SUSPEND_ALL_TASKS);
      return true;
    }
    catch (Exception ex) {
      ex.printStackTrace(out);
      return false;
    }
  }
  //---------------------------------------------------------------------------------------------

}
