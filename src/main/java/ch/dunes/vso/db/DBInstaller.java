/*
 * Each public method builds a fresh installer for one database type and runs exactly one action on
 * it: test, create or update. Oracle, MySQL and OneDB use the generic installer and differ only in
 * driver class and script folder. Mckoi also uses it, but builds its URL from a config file and
 * data path and logs in with a fixed account. SQL Server has its own installer class. No state is
 * kept between calls, so the methods can be called in any order.
 */
package ch.dunes.vso.db;

import java.sql.Connection;

/**
 * Tests, creates or updates the server's database for DBTool, one method per action and database
 * type. SQL Server goes to SQLServerInstaller; the other types to an installer with their driver
 * and script folder.
 */
public class DBInstaller {

    /**
     * The installer appends the database folder to this prefix, for example
     * "ch/dunes/vso/db/sqlscripts/mysql", and GenericDBInstaller reads tables.sql from there.
     */
    private static final String SQL_SCRIPTS_PATH = "ch/dunes/vso/db/sqlscripts/";
    private static final String MCKOI_DRIVER = "com.mckoi.JDBCDriver";
    private static final String ORACLE_DRIVER = "oracle.jdbc.OracleDriver";
    /**
     * The MySQL actions connect through the MariaDB JDBC driver class.
     */
    private static final String MYSQL_DRIVER = "org.mariadb.jdbc.Driver";
    // The JDBC URL names the driver of a OneDB database.
    private static final String ONEDB_DRIVER = null;
    // Account of the embedded Mckoi database (the defaults of CommandLineTools).
    private static final String MCKOI_USER = "dunes";
    private static final String MCKOI_PASSWORD = "changeme";

    public void testMckoiInstalledDB(final String path, final String configFile) throws DatabaseException {
        mckoi(path, configFile, "").testInstalledDB();
    }

    public void createMckoiDB(final String path, final String configFile) throws DatabaseException {
        // Only create appends the create_or_boot option to the Mckoi URL; test and update open the
        // URL without it.
        mckoi(path, configFile, "&create_or_boot=true").createDB();
    }

    public void updateMckoiDB(final String path, final String configFile) throws DatabaseException {
        mckoi(path, configFile, "").updateDB();
    }

    public void testOracleInstalledDB(final String url, final String user, final String password) throws DatabaseException {
        // Each call makes its own installer, which connects, runs the action and closes its
        // connection before returning.
        installer(ORACLE_DRIVER, url, user, password, "oracle").testInstalledDB();
    }

    public void createOracleDB(final String url, final String user, final String password) throws DatabaseException {
        installer(ORACLE_DRIVER, url, user, password, "oracle").createDB();
    }

    public void updateOracleDB(final String url, final String user, final String password) throws DatabaseException {
        installer(ORACLE_DRIVER, url, user, password, "oracle").updateDB();
    }

    public void testMySQLInstalledDB(final String url, final String user, final String password) throws DatabaseException {
        installer(MYSQL_DRIVER, url, user, password, "mysql").testInstalledDB();
    }

    public void createMySQLDB(final String url, final String user, final String password) throws DatabaseException {
        installer(MYSQL_DRIVER, url, user, password, "mysql").createDB();
    }

    public void updateMySQLDB(final String url, final String user, final String password) throws DatabaseException {
        installer(MYSQL_DRIVER, url, user, password, "mysql").updateDB();
    }

    public void testSQLServerInstalledDB(final String url, final String user, final String password) throws DatabaseException {
        // SQL Server is handled entirely by its own installer, with no driver or script folder
        // chosen here.
        new SQLServerInstaller(url, user, password).testInstalledDB();
    }

    public void createSQLServerDB(final String url, final String user, final String password) throws DatabaseException {
        new SQLServerInstaller(url, user, password).createDB();
    }

    public void updateSQLServerDB(final String url, final String user, final String password) throws DatabaseException {
        new SQLServerInstaller(url, user, password).updateDB();
    }

    public void testOneDBInstalledDB(final String url, final String user, final String password) throws DatabaseException {
        installer(ONEDB_DRIVER, url, user, password, "onedb").testInstalledDB();
    }

    public void createOneDBDB(final String url, final String user, final String password) throws DatabaseException {
        installer(ONEDB_DRIVER, url, user, password, "onedb").createDB();
    }

    public void updateOneDBDB(final String url, final String user, final String password) throws DatabaseException {
        installer(ONEDB_DRIVER, url, user, password, "onedb").updateDB();
    }

    /**
     * The embedded engine reads its settings from the config file; the path is its data folder.
     */
    private static GenericDBInstaller mckoi(final String path, final String configFile, final String options) {
        String url = "jdbc:mckoi:local://" + configFile + "?database_path=" + path + options;
        // The caller passes no credentials; every Mckoi action uses the fixed account above.
        return installer(MCKOI_DRIVER, url, MCKOI_USER, MCKOI_PASSWORD, "mckoi");
    }

    private static GenericDBInstaller installer(final String driver, final String url, final String user, final String password,
            final String folder) {
        // An anonymous subclass fixes the script folder. It ignores the connection class, so every
        // connection of one database type reads the same folder.
        return new GenericDBInstaller(driver, url, user, password) {
            @Override
            protected String getSqlScriptsPath(final Class<? extends Connection> connectionClass) {
                return SQL_SCRIPTS_PATH + folder;
            }
        };
    }
}
