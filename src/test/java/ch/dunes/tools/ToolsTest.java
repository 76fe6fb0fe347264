/*
 * Tests the command-line maintenance tools, TablesMaintenanceHandler, PostgreSQLInstaller and
 * PropertyExpander against PostgreSQL on the local default port. The tools database is created
 * once if missing. Before each test its public schema is dropped and recreated so the test starts
 * empty, and seed then builds the tables through the installer and fills them with fixed tokens,
 * inputs and tasks. Results are compared through query, which flattens rows to text. Main methods
 * run in this JVM via capture, or in a child JVM via exec when the path under test ends the
 * process.
 */
package ch.dunes.tools;

import static org.junit.jupiter.api.Assertions.*;

import ch.dunes.util.PropertyExpander;
import ch.dunes.vso.db.DatabaseException;
import ch.dunes.vso.db.PostgreSQLInstaller;
import java.io.*;
import java.nio.file.Path;
import java.sql.*;
import java.time.Duration;
import java.util.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.function.Executable;

/** Command-line tools, maintenance handler and installer on the local PostgreSQL (database "tools"). */
public class ToolsTest {
  static final String PG = "jdbc:postgresql://127.0.0.1:5432/tools";
  /**
   * These options are put in front by args. The password sits at index 7, which
   * commandLineToolsErrors overwrites.
   */
  static final String[] LOGIN = {"-driver", "org.postgresql.Driver", "-url", PG, "-u", "vso", "-p", "vso"};

  @BeforeAll
  static void database() throws SQLException {
    // The existence check connects to the vso database, because tools may not exist yet.
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/vso", "vso", "vso");
        ResultSet r = c.createStatement().executeQuery("SELECT 1 FROM pg_database WHERE datname = 'tools'")) {
      if (!r.next()) c.createStatement().execute("CREATE DATABASE tools");
    }
  }

  @BeforeEach
  void emptySchema() throws SQLException {
    // CASCADE drops every table the previous test made. Without it, createDB in seed would fail on
    // existing tables, as the installer test shows.
    sql(PG, "DROP SCHEMA public CASCADE", "CREATE SCHEMA public");
  }

  @Test
  void postgreSQLInstallerTestsCreatesAndUpdates() throws Exception {
    PostgreSQLInstaller installer = new PostgreSQLInstaller(PG, "vso", "vso");
    // On the empty schema, the error message names VMO_WorkflowToken.
    assertTrue(assertThrows(DatabaseException.class, installer::testInstalledDB).getMessage().contains("VMO_WorkflowToken"));
    installer.createDB();
    installer.testInstalledDB();
    // A second createDB over existing tables throws.
    assertThrows(DatabaseException.class, installer::createDB);
    sql(PG, "DROP TABLE VMO_Task");
    assertEquals("Missing tables: [VMO_Task]", assertThrows(DatabaseException.class, installer::testInstalledDB).getMessage());
    // updateDB recreates only the dropped VMO_Task table, and after that the check passes again.
    installer.updateDB();
    installer.testInstalledDB();
    DatabaseException refused = assertThrows(DatabaseException.class, new PostgreSQLInstaller(PG, "vso", "wrong")::testInstalledDB);
    assertTrue(refused.getMessage().startsWith("Cannot connect"));
  }

  @Test
  void commandLineToolsCancelsThenRemovesFromMenu() throws Throwable {
    seed();
    String out = capture("", () -> CommandLineTools.main(args("-cancel-workflow-executions")));
    assertTrue(out.contains("All pending workflows have been successfully canceled."), out);
    // Only the running token 1 and the waiting token 5 are canceled, with both state columns set.
    // Completed, failed and already-canceled tokens keep their values. Token 1's input 10 and
    // content 100 are removed, token 2's rows 20 and 200 remain, and subworkflow 1 is canceled.
    assertEquals("1 canceled canceled;2 completed x;3 failed x;4 canceled x;5 canceled canceled",
        query(PG, "SELECT id, globalState, currentItemState FROM VMO_WorkflowToken ORDER BY id"));
    assertEquals("20 2", query(PG, "SELECT * FROM VMO_WorkflowInput"));
    assertEquals("200 20", query(PG, "SELECT * FROM VMO_WorkflowInputContent"));
    assertEquals("1 canceled;2 completed", query(PG, "SELECT * FROM VMO_SubWorkflowToken ORDER BY id"));
    assertEquals("1 0;2 1", query(PG, "SELECT * FROM VMO_Task ORDER BY id"));
    // keys after the first are read too, and the end of input ends the menu
    out = capture("3\n2\n", () -> CommandLineTools.main(args("-i")));
    // Menu choices 3 and 2 remove the tasks and the workflow executions, and the count query that
    // follows expects all seven tables to be empty.
    assertTrue(out.contains("All tasks have been successfully removed.") && out.contains("All workflow executions have been successfully removed."), out);
    assertEquals("0 0 0 0 0 0 0", query(PG, "SELECT (SELECT count(*) FROM VMO_Task), (SELECT count(*) FROM VMO_WorkflowToken), (SELECT count(*) FROM VMO_WorkflowTokenContent),"
        + " (SELECT count(*) FROM VMO_SubWorkflowToken), (SELECT count(*) FROM VMO_SubWorkflowTokenContent), (SELECT count(*) FROM VMO_WorkflowInput), (SELECT count(*) FROM VMO_WorkflowInputContent)"));
  }

  @Test
  void commandLineToolsErrors() throws Throwable {
    String out = capture("", () -> CommandLineTools.main(args("-remove-tasks")));
    // Without seed the tables do not exist, so the tool prints the database error and a failure
    // line instead of throwing.
    assertTrue(out.contains("does not exist") && out.contains("Removing all tasks failed."), out);
    // exec returns "status:output". -h exits with 0 and prints usage, while a missing required
    // keyword exits with 1.
    assertTrue(exec(CommandLineTools.class, "-h").matches("(?s)0:.*Usage :.*"));
    assertTrue(exec(CommandLineTools.class, args("-remove-all")).matches("(?s)1:.*Required keyword is missing.*"));
    List<String> badPassword = new ArrayList<>(Arrays.asList(args("-remove-tasks")));
    // Index 7 is the value after -p in LOGIN.
    badPassword.set(7, "wrong");
    assertTrue(exec(CommandLineTools.class, badPassword.toArray(new String[0])).matches("(?s)1:.*password authentication failed.*"));
    // the default URL names a Mckoi server on this machine, and none runs
    assertTrue(exec(CommandLineTools.class, "-remove-tasks").matches("(?s)1:.*Connection refused.*"));
  }

  @Test
  void tablesMaintenanceHandlerCommitsOrRollsBack() throws Exception {
    seed();
    TablesMaintenanceHandler handler = new TablesMaintenanceHandler("org.postgresql.Driver", PG, "vso", "vso");
    assertTrue(handler.suspendAllTasks());
    // Suspending sets the second column of every task to 4.
    assertEquals("1 4;2 4", query(PG, "SELECT * FROM VMO_Task ORDER BY id"));
    sql(PG, "DROP TABLE VMO_SubWorkflowToken");
    // With VMO_SubWorkflowToken dropped, cancelPendingWorkflows returns false and leaves the other
    // tables untouched. Token 1 is still running, and input 10 still exists.
    assertFalse(handler.cancelPendingWorkflows());
    assertEquals("1 running 10;2 completed 20", query(PG, "SELECT t.id, t.globalState, i.id FROM VMO_WorkflowToken t JOIN VMO_WorkflowInput i ON i.workflowTokenId = t.id ORDER BY t.id"));
    assertTrue(handler.removeTasks());
    assertEquals("", query(PG, "SELECT * FROM VMO_Task"));
  }

  @Test
  void propertyExpander() {
    System.setProperty("tools.name", "x");
    // Each ${name} is replaced by its system property. ${name:default} falls back to the text
    // after the first colon, even if that text holds more colons, and an unknown name without a
    // default is left as written.
    assertEquals("x/x-http://h:1-${tools.none}",
        PropertyExpander.replaceProperties("${tools.name}/${tools.name}-${tools.none:http://h:1}-${tools.none}"));
  }

  static String[] args(String... more) {
    List<String> all = new ArrayList<>(Arrays.asList(LOGIN));
    all.addAll(Arrays.asList(more));
    return all.toArray(new String[0]);
  }

  static void seed() throws Exception {
    new PostgreSQLInstaller(PG, "vso", "vso").createDB();
    // The tokens cover each global state once. Token 1 owns input 10 and content 100, and token 2
    // owns input 20 and content 200.
    sql(PG, "INSERT INTO VMO_WorkflowToken VALUES (1, 'running', 'running'), (2, 'completed', 'x'), (3, 'failed', 'x'), (4, 'canceled', 'x'), (5, 'waiting', 'waiting')",
        "INSERT INTO VMO_WorkflowTokenContent VALUES (1)", "INSERT INTO VMO_SubWorkflowTokenContent VALUES (1)",
        "INSERT INTO VMO_WorkflowInput VALUES (10, 1), (20, 2)", "INSERT INTO VMO_WorkflowInputContent VALUES (100, 10), (200, 20)",
        "INSERT INTO VMO_SubWorkflowToken VALUES (1, 'running'), (2, 'completed')", "INSERT INTO VMO_Task VALUES (1, 0), (2, 1)");
  }

  public static void sql(String url, String... statements) throws SQLException {
    try (Connection c = DriverManager.getConnection(url, "vso", "vso"); Statement s = c.createStatement()) {
      // Statements run in order on one connection and, under JDBC's default auto-commit, each
      // commits by itself.
      for (String statement : statements) s.execute(statement);
    }
  }

  /** Rows joined by ';', columns by ' '. */
  public static String query(String url, String select) throws SQLException {
    StringJoiner rows = new StringJoiner(";");
    try (Connection c = DriverManager.getConnection(url, "vso", "vso"); ResultSet r = c.createStatement().executeQuery(select)) {
      while (r.next()) {
        StringJoiner row = new StringJoiner(" ");
        // Values come from getString, so a SQL null is joined as the text "null". An empty result
        // gives the empty string.
        for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) row.add(r.getString(i));
        rows.add(row.toString());
      }
    }
    return rows.toString();
  }

  /** Runs a main in this JVM with the given standard input; returns what it printed. */
  public static String capture(String stdin, Executable main) throws Throwable {
    PrintStream out = System.out;
    InputStream in = System.in;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Swaps the JVM-wide standard streams. The finally block puts them back even when main fails
    // or times out.
    System.setOut(new PrintStream(buffer, true));
    System.setIn(new ByteArrayInputStream(stdin.getBytes()));
    try {
      // Runs main on another thread and fails after ten seconds, so a menu waiting for input
      // cannot hang the build.
      assertTimeoutPreemptively(Duration.ofSeconds(10), main);
    } finally {
      System.setOut(out);
      System.setIn(in);
    }
    return buffer.toString();
  }

  /** Runs a main in a new JVM, for the paths that exit; returns "status:output". */
  public static String exec(Class<?> main, String... args) throws Exception {
    // Launches the same java binary with this test's class path, so the child sees the same
    // classes and JDBC drivers.
    List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), main.getName()));
    command.addAll(Arrays.asList(args));
    // Standard error is merged into the output. Closing the child's input gives it end of input at
    // once.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    process.getOutputStream().close();
    String out = new String(process.getInputStream().readAllBytes());
    // All output is read before waitFor, so a full pipe cannot block the child.
    return process.waitFor() + ":" + out;
  }
}
