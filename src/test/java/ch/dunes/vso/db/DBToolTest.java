/*
 * Runs DBTool and CommandLineTools end to end for each supported dbType and captures their output
 * with the ToolsTest helpers capture and exec. cycle() takes one database through a failing test,
 * create, a passing test, a dropped table, update and another passing test. It uses the
 * interactive menu whenever a failure is expected, because a failing command exits. The mysql type
 * needs a MariaDB server reachable at the MARIADB URL, whose tools database is recreated once
 * before the tests. The oracle, sqlserver and onedb types use H2 in-memory databases in matching
 * compatibility modes, and mckoi runs embedded from a temp directory.
 */
package ch.dunes.vso.db;

import static ch.dunes.tools.ToolsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import ch.dunes.tools.CommandLineTools;
import ch.dunes.vso.db.tools.DBTool;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.sql.*;
import java.util.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** DBTool per database family: MariaDB for MySQL, H2 modes for Oracle, SQL Server and OneDB, embedded Mckoi. */
class DBToolTest {
  static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/tools";

  @BeforeAll
  static void database() throws SQLException {
    // Connects to the server without a database, then drops and recreates tools, so the mysql
    // cycle always starts with no tables.
    sql("jdbc:mariadb://127.0.0.1:3306/", "DROP DATABASE IF EXISTS tools", "CREATE DATABASE tools");
  }

  @Test
  void mysqlTablesThenServeCommandLineTools() throws Throwable {
    cycle(MARIADB, "-dbType", "mysql", "-url", MARIADB, "-u", "vso", "-p", "vso");
    // CommandLineTools works on the tables that the cycle has just created and needs the JDBC
    // driver class named explicitly.
    String out = capture("", () -> CommandLineTools.main(new String[] {"-driver", "org.mariadb.jdbc.Driver", "-url", MARIADB, "-u", "vso", "-p", "vso", "-remove-tasks"}));
    assertTrue(out.contains("All tasks have been successfully removed."), out);
    // exec puts the exit status before the first colon; a wrong password exits with 1 and reports
    // both the connection failure and the server's refusal.
    out = exec(DBTool.class, "-dbType", "mysql", "-url", MARIADB, "-u", "vso", "-p", "wrong", "-test-db");
    assertTrue(out.startsWith("1:") && out.contains("Testing DB failed. Reason: Cannot connect") && out.contains("Access denied"), out);
  }

  @Test
  void h2StandsInForOracleSqlServerAndOneDB() throws Throwable {
    // Each pair is a DBTool dbType and the H2 MODE that stands for it.
    for (String[] type : new String[][] {{"oracle", "Oracle"}, {"sqlserver", "MSSQLServer"}, {"onedb", "Regular"}}) {
      // DB_CLOSE_DELAY=-1 keeps each in-memory database alive across the separate connections that
      // cycle opens.
      String url = "jdbc:h2:mem:" + type[0] + ";MODE=" + type[1] + ";DB_CLOSE_DELAY=-1";
      cycle(url, "-dbType", type[0], "-url", url, "-u", "vso", "-p", "vso");
    }
    // H2 answers no version, so the installer keeps the standard SQL Server scripts
    assertEquals(SQLServerInstaller.SQL_SQLSERVER_SCRIPTS_PATH, new SQLServerInstaller("jdbc:h2:mem:sqlserver", "vso", "vso").getSqlScriptsPath(null));
    // Menu choice 1 tests the database; the oracle menu has no compact entry.
    String out = dbTool("1\n", "-dbType", "oracle", "-url", "jdbc:h2:mem:oracle;DB_CLOSE_DELAY=-1", "-u", "vso", "-p", "vso", "-i");
    assertTrue(out.contains("1. Test an existing database") && !out.contains("4. Compact") && out.contains("DB has been successfully tested."), out);
    out = exec(DBTool.class, "-dbType", "onedb", "-url", "jdbc:h2:mem:onedb", "-u", "vso", "-p", "vso", "-compact-tables");
    // Compacting is refused for onedb, so the command exits with 1.
    assertTrue(out.matches("(?s)1:.*Compacting all tables not supported with db 'onedb'.*"), out);
  }

  @Test
  void mckoiEmbedded(@TempDir Path dir) throws Throwable {
    String config = dir.resolve("db.conf").toString(), data = dir.resolve("data").toString();
    // The embedded database needs its configuration file to exist, even if it is empty.
    java.nio.file.Files.writeString(dir.resolve("db.conf"), "");
    String url = "jdbc:mckoi:local://" + config + "?database_path=" + data;
    // The mckoi target names a data path and a configuration file instead of a URL and
    // credentials.
    cycle(url, "-dbType", "mckoi", "-dbPath", data, "-dbConfigFile", config);
    String out = dbTool("4\n0\n1\n", "-dbType", "mckoi", "-dbPath", data, "-dbConfigFile", config, "-i");
    // Choice 4 fails with the message shown; no "Testing DB" text appears, so the trailing 1 after
    // the 0 is never acted on.
    assertTrue(out.contains("4. Compact all tables") && out.contains("Compacting all tables failed. Reason: McKoi no longer supported")
        && !out.contains("Testing DB"), out);
  }

  @Test
  void sqlServerVersionSamples() throws Exception {
    // extractVersion is private and static, so it is reached by reflection and invoked with a null
    // target.
    Method extract = SQLServerInstaller.class.getDeclaredMethod("extractVersion", String.class);
    extract.setAccessible(true);
    // The result is the major number of the build, the part before its first dot: 9.00.3042.00
    // gives 9, 10.0.1075.23 gives 10, and 15.0.4261.1 gives 15.
    assertEquals(9, extract.invoke(null, "Microsoft SQL Server 2005 - 9.00.3042.00 (Intel X86)Feb 9 2007 22:47:07Copyright (c) 1988-2005 Microsoft Corporation"));
    assertEquals(10, extract.invoke(null, "Microsoft SQL Server code name \"Katmai\" (CTP) - 10.0.1075.23 (Intel X86)\nNov 8 2007 14:16:26\n"));
    assertEquals(15, extract.invoke(null, "Microsoft SQL Server 2019 (RTM-CU18) (KB5017593) - 15.0.4261.1 (X64) Sep 12 2022 15:07:06"));
  }

  @Test
  void argumentErrorsExit() throws Exception {
    // Help exits with 0; every argument error below exits with 1 and names what is wrong.
    assertTrue(exec(DBTool.class, "-h").matches("(?s)0:.*Usage :.*"));
    assertTrue(exec(DBTool.class, "-test-db").matches("(?s)1:.*Required keyword \\('-dbType'\\) is missing.*"));
    assertTrue(exec(DBTool.class, "-dbType", "db2", "-test-db").matches("(?s)1:.*Unknown dbType value \\('db2'\\).*"));
    assertTrue(exec(DBTool.class, "-dbType", "mysql", "-url", MARIADB, "-u", "vso").matches("(?s)1:.*Required keyword \\('-p'\\) is missing.*"));
    // All connection arguments are present but no action keyword, which the tool reports as a
    // keyword without a name.
    assertTrue(exec(DBTool.class, "-dbType", "mysql", "-url", MARIADB, "-u", "vso", "-p", "vso").matches("(?s)1:.*Required keyword is missing.*"));
  }

  /** Test fails, create makes the tables, test passes; a dropped table is found missing and update adds it (failing tests run from the menu, since a failed command exits). */
  static void cycle(String url, String... target) throws Throwable {
    // Mckoi has no database before create
    assertTrue(dbTool("1\n", target, "-i").matches("(?s).*Testing DB failed. Reason: (Missing tables: \\[VMO_WorkflowToken,|Cannot connect: Can not find a database).*"));
    assertTrue(dbTool("", target, "-create-db").contains("DB has been successfully created."));
    assertTrue(dbTool("", target, "-test-db").contains("DB has been successfully tested."));
    // The mckoi target carries no -u or -p, so its connection uses the embedded database's own
    // credentials.
    try (Connection c = url.contains("mckoi") ? DriverManager.getConnection(url, "dunes", "changeme") : DriverManager.getConnection(url, "vso", "vso")) {
      c.createStatement().execute("DROP TABLE VMO_Task");
    }
    // The menu test lists only the dropped table as missing.
    assertTrue(dbTool("1\n", target, "-i").contains("Reason: Missing tables: [VMO_Task]"));
    assertTrue(dbTool("", target, "-update-db").contains("DB has been successfully updated."));
    // target[1] (the URL or data path) labels the failure, so it shows which database broke.
    assertTrue(dbTool("", target, "-test-db").contains("DB has been successfully tested."), target[1]);
  }

  static String dbTool(String stdin, String[] target, String action) throws Throwable {
    // The target is copied into a mutable list and the action is appended last, leaving the
    // caller's array untouched.
    List<String> args = new ArrayList<>(Arrays.asList(target));
    args.add(action);
    return dbTool(stdin, args.toArray(new String[0]));
  }

  static String dbTool(String stdin, String... args) throws Throwable {
    // capture feeds stdin to DBTool.main and returns everything it printed.
    return capture(stdin, () -> DBTool.main(args));
  }
}
