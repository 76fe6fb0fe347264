/*
 * Gives the generic installer the PostgreSQL JDBC driver class and one classpath folder of SQL
 * scripts. `getSqlScriptsPath` ignores the connection class and returns the same folder every
 * time. `main` builds an installer with fixed credentials, runs its installed-database test and
 * prints any failure.
 */
package ch.dunes.vso.db;

import java.sql.Connection;

public class PostgreSQLInstaller extends GenericDBInstaller {

    private static final String SQL_POSTGRESQL_SCRIPTS_PATH = "ch/dunes/vso/db/sqlscripts/postgresql";

    public PostgreSQLInstaller(final String connectionString, final String userName, final String password) {
        super("org.postgresql.Driver", connectionString, userName, password);
    }

    @Override
    protected String getSqlScriptsPath(final Class<? extends Connection> connectionClass) {
        return SQL_POSTGRESQL_SCRIPTS_PATH;
    }

    public static void main(final String[] args) {
        PostgreSQLInstaller installer = new PostgreSQLInstaller("jdbc:postgresql://10.0.1.32:5432/vso", "vso", "vso");
        try {
            installer.testInstalledDB();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
