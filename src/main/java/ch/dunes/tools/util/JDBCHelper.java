/*
 * Wraps a single java.sql.Connection: connect opens it, evalSQLCommand runs statements on it one
 * at a time, and close releases it. The connection is null before connect and after close, so
 * evalSQLCommand needs a prior connect. Errors on close go to the out writer, not to the caller.
 */
package ch.dunes.tools.util;

import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Holds one JDBC connection, left in auto-commit mode, and runs SQL statements on it. Subclasses
 * print their errors to out.
 */
public class JDBCHelper {
  protected PrintWriter out;
  private Connection connection;

  //---------------------------------------------------------------------------------------------
  public JDBCHelper(Reader input, PrintWriter output) {
    out = output;
  }
  //---------------------------------------------------------------------------------------------
  public JDBCHelper() {
    // System.out is wrapped with auto-flush on, so output from println appears at once.
    this(new InputStreamReader(System.in), new PrintWriter(System.out, true));
  }
  //---------------------------------------------------------------------------------------------
  /** Loads the driver class, when one is named, and opens the connection. */
  public void connect(String driver, String url, String user, String password) throws Exception {
    if (driver != null) {
      // Loading the class by name lets drivers that register themselves when loaded be found by
      // DriverManager. With null, DriverManager must find a driver on its own.
      Class.forName(driver);
    }
    connection = DriverManager.getConnection(url, user, password);
  }
  //---------------------------------------------------------------------------------------------
  public void evalSQLCommand(String sql) throws Exception {
    // try-with-resources closes the statement even when execute throws. Result sets and update
    // counts are never read.
    try (Statement statement = connection.createStatement()) {
      statement.execute(sql);
    }
  }
  //---------------------------------------------------------------------------------------------
  public Connection getConnection() {
    return connection;
  }
  //---------------------------------------------------------------------------------------------
  public void close() {
    if (connection != null) {
      try {
        connection.close();
      }
      catch (SQLException ex) {
        ex.printStackTrace(out);
      }
      // Set to null even after a failed close, so calling close again does nothing.
      connection = null;
    }
  }
}
