/*
 * Runs one DatabaseTablesHandler operation as a single transaction on a connection opened from the
 * stored driver, URL and credentials. Each public operation passes its own name to invokeMethod.
 * That method connects, turns autocommit off and calls the same-named public no-argument method by
 * reflection. It commits when that method returns true and rolls back otherwise or on any
 * exception, then restores autocommit and closes the connection. Since the handler's operations
 * report failure as false rather than throwing, that result alone decides between commit and
 * rollback.
 */
package ch.dunes.tools;

import java.lang.reflect.Method;
import java.sql.Connection;

public class TablesMaintenanceHandler {
  private String driver;
  private String url;
  private String user;
  private String password;
  /**
   * One handler is reused across calls; each invokeMethod connects it again and closes the
   * connection at the end.
   */
  private DatabaseTablesHandler dbHandler;

  public TablesMaintenanceHandler(String aDriver, String aUrl, String anUser, String aPassword) {
    driver = aDriver;
    url = aUrl;
    user = anUser;
    password = aPassword;
    dbHandler = new DatabaseTablesHandler();
  }
  //---------------------------------------------------------------------------------------------
  private boolean invokeMethod(String methodName) {
    // Value restored in finally if the failure came before getAutoCommit ran.
    boolean isAutoCommit = false;
    Connection connection = null;
    try {
      dbHandler.connect(driver, url, user, password);
      connection = dbHandler.getConnection();
      isAutoCommit = connection.getAutoCommit();
      connection.setAutoCommit(false);
      // Execute the method whose name is "methodName".
      Method method = dbHandler.getClass().getMethod(methodName);
      Boolean ret = (Boolean) method.invoke(dbHandler);
      // If the third of four statements in cancelPendingWorkflows fails, the call returns false
      // and the rollback also undoes the first two.
      if (ret) {
        dbHandler.getConnection().commit();
      }
      else {
        dbHandler.getConnection().rollback();
      }
      return ret;
    }
    catch (Exception ex) {
      ex.printStackTrace();
      // Rolls back only when a connection exists; a failed rollback is ignored so the result is
      // still false.
      if (dbHandler.getConnection() != null) {
        try {
          dbHandler.getConnection().rollback();
        }
        catch (Exception ex2) {}
      }
      return false;
    }
    finally {
      // restore the autocommit mode and close the connection
      if (connection != null) {
        try {
          connection.setAutoCommit(isAutoCommit);
          connection.close();
        }
        catch (Exception ex) {}
      }
      else {
        // With no connection obtained, the handler is asked to close instead.
        dbHandler.close();
      }
    }
  }
  //---------------------------------------------------------------------------------------------
  public boolean cancelPendingWorkflows() {
    return invokeMethod("cancelPendingWorkflows");
  }
  //---------------------------------------------------------------------------------------------
  public boolean removeWorkflowExecutions() {
    return invokeMethod("removeWorkflowExecutions");
  }
  //---------------------------------------------------------------------------------------------
  public boolean removeTasks() {
    return invokeMethod("removeTasks");
  }
  //---------------------------------------------------------------------------------------------
  public boolean suspendAllTasks() {
    return invokeMethod("suspendAllTasks");
  }
  //---------------------------------------------------------------------------------------------
  /**
   * Getters
  */
  public String getDriver() {
    return driver;
  }
  public String getUrl() {
    return url;
  }
  public String getUser() {
    return user;
  }
  public String getPassword() {
    return password;
  }
  //---------------------------------------------------------------------------------------------
  public static void main(String[] args) {
    try {
      // Standalone entry point that cancels pending workflows with fixed connection settings and
      // prints any exception.
      TablesMaintenanceHandler handler = new TablesMaintenanceHandler("oracle.jdbc.OracleDriver", "jdbc:oracle:thin:@db-host.example:1521:vcenter", "dunes2","changeme");
      handler.cancelPendingWorkflows();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  //---------------------------------------------------------------------------------------------

}
