/*
 * Command-line maintenance tool that connects to a workflow database over JDBC and then either
 * runs one cleanup action picked by a keyword or shows a single-key menu that repeats actions
 * until exit. main parses the arguments and fills in defaults. It then builds the tool and a
 * DatabaseTablesHandler that share the same reader and writer, connects, and dispatches.
 * InteractiveModeHandler reads keys and hands them to ActionsHandler, which calls the database
 * handler and reports success or failure on the shared writer. The database handler must be set
 * through setWorkflowTablesHandler before any action runs, and main closes it at the end.
 */
package ch.dunes.tools;

import ch.dunes.vso.db.tools.CommandLine;
import ch.dunes.tools.util.PasswordField;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;

public class CommandLineTools {
  /**
   * Menu keys are compared with single characters read from the input, so each must be one
   * character; MENU_EXIT also ends the loop at end of input.
   */
  private static final char MENU_EXIT = '0';
  private static final char MENU_CANCELWORKFLOWS = '1';
  private static final char MENU_REMOVEWORKFLOWS = '2';
  private static final char MENU_REMOVETASKS = '3';

  /**
   * Keywords that select a one-shot action in main; printUsage lists the same constants.
   */
  private static final String CMD_CANCEL_WORKFLOWS = "-cancel-workflow-executions";
  private static final String CMD_REMOVE_WORKFLOWS = "-remove-workflow-executions";
  private static final String CMD_REMOVE_TASKS = "-remove-tasks";

  /**
   * Used by the inner handler classes and handed by main to the DatabaseTablesHandler it builds,
   * so prompts and reports go to the same streams.
   */
  public Reader in;
  public PrintWriter out;
  /**
   * Set only through setWorkflowTablesHandler; ActionsHandler dereferences it on every action, so
   * it must be set before any action runs.
   */
  private DatabaseTablesHandler dbTablesHandler;
  private ActionsHandler actionsHandler;

  //---------------------------------------------------------------------------------------------
  public CommandLineTools(Reader input, PrintWriter output) {
    in = input;
    out = output;
    actionsHandler = new ActionsHandler();
  }
  //---------------------------------------------------------------------------------------------
  public CommandLineTools() {
    in = new InputStreamReader(System.in);
    // Output is buffered, which is why every message block below is followed by flush before input
    // is read or the database is called.
    out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(System.out)));
    actionsHandler = new ActionsHandler();
  }
  //---------------------------------------------------------------------------------------------
  public void setWorkflowTablesHandler(DatabaseTablesHandler aHandler) {
    dbTablesHandler = aHandler;
  }
  //---------------------------------------------------------------------------------------------
  private String askUser() throws IOException {
    // Prompts on standard output and reads the user name from standard input directly, not through
    // in and out.
    System.out.print("User: ");
    return new BufferedReader(new InputStreamReader(System.in)).readLine();
  }
  //---------------------------------------------------------------------------------------------
  private String askPassword() throws IOException {
    return PasswordField.getPassword("Password: ");
  }
  //---------------------------------------------------------------------------------------------
  private static void printUsage() {
    System.out.println("\nUsage :\n\tCommandLineTools\t[-driver JDBC_Driver] [-url JDBC_URL] [-u username] [-p password]");
    System.out.println("\t\t\t\t[-i (interactive mode)]");
    System.out.println("\t\t\t\t\tOR");
    System.out.println("\t\t\t\t" + CMD_CANCEL_WORKFLOWS + " " + CMD_REMOVE_WORKFLOWS + " " + CMD_REMOVE_TASKS + "\n");
  }
  //---------------------------------------------------------------------------------------------
  public static void main(String[] args) {
    DatabaseTablesHandler handler = null;

    try {
      CommandLine cl = new CommandLine(args);

      //-- Test the arguments.
      if (cl.containsKeywordFrom("-h,-help")) {
        printUsage();
        // Help ends the program before any connection is attempted.
        System.exit(0);
      }

      // Each setting falls back to a built-in default when its keyword is absent; the prompts
      // below run only if a value still comes back null.
      String driver = cl.getKeywordValue("-driver", "com.mckoi.JDBCDriver");
      String url = cl.getKeywordValue("-url", "jdbc:mckoi:");
      String user = cl.getKeywordValue("-u", "dunes");
      String password = cl.getKeywordValue("-p", "changeme");

      CommandLineTools clTools = new CommandLineTools();
      // The handler gets the tool's reader and writer, so its error traces appear in the same
      // output as the tool's messages.
      handler = new DatabaseTablesHandler(clTools.in, clTools.out);
      clTools.setWorkflowTablesHandler(handler);

      if (user == null) {
        clTools.out.println("\nConnecting to database '" + url + "'...\n");
        clTools.out.flush();

        user = clTools.askUser();
      }
      else {
        clTools.out.println("\nConnecting to database '" + url + "' for user '" + user + "'...\n");
        clTools.out.flush();
      }
      if (password == null) {
        password = clTools.askPassword();
      }

      //-- Connection to the JDBC database
      handler.connect(driver, url, user, password);
      clTools.out.println("\nConnection to database done.\n");
      clTools.out.flush();

      // Only the first matching keyword in this order runs: given both -remove-tasks and
      // -cancel-workflow-executions, only the cancel runs, and -i wins over all of them.
      if (cl.containsKeyword("-i")) {
        InteractiveModeHandler interactiveModeHandler = clTools.new InteractiveModeHandler();
        interactiveModeHandler.showMenu();
        interactiveModeHandler.askActionRunLoop();
      }
      else if (cl.containsKeyword(CMD_CANCEL_WORKFLOWS)) {
        clTools.actionsHandler.cancelPendingWorkflows();
      }
      else if (cl.containsKeyword(CMD_REMOVE_WORKFLOWS)) {
        clTools.actionsHandler.removeWorkflowExecutions();
      }
      else if (cl.containsKeyword(CMD_REMOVE_TASKS)) {
        clTools.actionsHandler.removeTasks();
      }
      else {
        // Reached after a successful connection when neither -i nor an action keyword was given;
        // the program ends with status 1.
        System.err.println("\nRequired keyword is missing, use -h for more information.\nExiting.\n");
        System.exit(1);
      }

      clTools.out.println("\nExiting.\n");
      clTools.out.flush();
    }
    catch (Exception ex) {
      // Any exception from parsing, prompting, connecting or an action ends here with only its
      // message shown and exit status 1.
      System.err.println("\n" + ex.getMessage() + "\nExiting.\n");
      System.exit(1);
    }
    finally {
      // handler is null only when the failure happened before it was created.
      if (handler != null) {
        handler.close();
      }
    }
  }
  //---------------------------------------------------------------------------------------------
  private class InteractiveModeHandler {
    //---------------------------------------------------------------------------------------------
    private int waitKeyPress() {
      try {
        // The tool's own reader keeps what it has read ahead; end of input ends the menu as '0' does.
        int c = in.read();
        // Returns the raw character code; askAction casts it back to char.
        return c < 0 ? MENU_EXIT : c;
      }
      catch (IOException ex) {
        return 0;
      }
    }
    //---------------------------------------------------------------------------------------------
    public void showMenu() {
      // Labels come from the same constants askAction switches on, so the menu and the dispatch
      // stay in step.
      out.println("\n	" + MENU_CANCELWORKFLOWS + ". Cancel all pending workflows");
      out.println("	" + MENU_REMOVEWORKFLOWS + ". Remove all workflow executions");
      out.println("	" + MENU_REMOVETASKS + ". Remove all tasks");
      out.println("\n	" + MENU_EXIT + ". Exit\n");
      out.flush();
    }
    //---------------------------------------------------------------------------------------------
    private void askActionRunLoop() {
      // The loop starts with '.' so the test passes before the first key. Each pass reads exactly
      // one character: typing 1 then Enter runs the cancel action, then reads the newline, which
      // only reprints the prompt.
      for (char c = '.'; c != MENU_EXIT; c = (char) askAction()) {}
    }
    //---------------------------------------------------------------------------------------------
    private int askAction() {
      out.print("\n > ");
      out.flush();
      char c = (char) waitKeyPress();
      // Keys with no case, including newlines and MENU_EXIT, do nothing here; the key is returned
      // so the loop can test it for exit.
      switch (c) {
        case MENU_CANCELWORKFLOWS:
          actionsHandler.cancelPendingWorkflows();
          break;
        case MENU_REMOVEWORKFLOWS:
          actionsHandler.removeWorkflowExecutions();
          break;
        case MENU_REMOVETASKS:
          actionsHandler.removeTasks();
          break;
      }
      return c;
    }
    //---------------------------------------------------------------------------------------------
  }

  //---------------------------------------------------------------------------------------------
  private class ActionsHandler {
    //---------------------------------------------------------------------------------------------
    public void cancelPendingWorkflows() {
      // The start message is flushed before the database call so it shows while the statements
      // run.
      out.println("\nCanceling all pending workflows...");
      out.flush();
      // false means the database handler caught an exception and already printed its trace; this
      // method only reports which outcome happened.
      boolean result = dbTablesHandler.cancelPendingWorkflows();
      if (result) {
        out.println("All pending workflows have been successfully canceled.\n");
      }
      else {
        out.println("\nCanceling all pending workflows failed.\n");
      }
      out.flush();
    }
    //---------------------------------------------------------------------------------------------
    public void removeWorkflowExecutions() {
      out.println("\nRemoving all workflow executions...");
      out.flush();
      boolean result = dbTablesHandler.removeWorkflowExecutions();
      if (result) {
        out.println("All workflow executions have been successfully removed.\n");
      }
      else {
        out.println("\nRemoving all workflow executions failed.\n");
      }
      out.flush();
    }
    //---------------------------------------------------------------------------------------------
    public void removeTasks() {
      out.println("\nRemoving all tasks...");
      out.flush();
      boolean result = dbTablesHandler.removeTasks();
      if (result) {
        out.println("All tasks have been successfully removed.\n");
      }
      else {
        out.println("\nRemoving all tasks failed.\n");
      }
      out.flush();
    }
    //---------------------------------------------------------------------------------------------
  }
  //---------------------------------------------------------------------------------------------

}
