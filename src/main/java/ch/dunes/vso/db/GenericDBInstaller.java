/*
 * All three public actions go through one run. It connects with the stored driver, URL and
 * credentials, collects the existing table names from the connection metadata, and reads and
 * splits the script. For each statement it then records a missing table, executes the statement,
 * or skips it, as the mode flags decide. The connection is closed on every outcome, and failures
 * leave as DatabaseException: code 6 for the connection, 7 for missing tables, 8 for anything
 * else.
 */
package ch.dunes.vso.db;

import ch.dunes.vso.db.util.JDBCHelper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tests, creates or updates the server's tables from the SQL script found in the folder that the
 * subclass names for its database. The script holds one CREATE TABLE statement per table, each
 * ended by ';'.
 */
public abstract class GenericDBInstaller {

    private static final String SQL_SCRIPT_NAME = "tables.sql";
    /**
     * Captures the first word character run after CREATE TABLE, ignoring case. For example,
     * "create table VMO_WORKFLOW (id ...)" gives VMO_WORKFLOW.
     */
    private static final Pattern CREATE_TABLE = Pattern.compile("CREATE\\s+TABLE\\s+(\\w+)", Pattern.CASE_INSENSITIVE);

    protected String jdbcDriver;
    protected String connectionString;
    protected String userName;
    protected String password;

    public GenericDBInstaller(final String aJdbcDriver, final String aConnectionString, final String aUserName,
            final String aPassword) {
        this.jdbcDriver = aJdbcDriver;
        this.connectionString = aConnectionString;
        this.userName = aUserName;
        this.password = aPassword;
    }

    /**
     * Classpath folder of the SQL scripts for this database.
     */
    protected abstract String getSqlScriptsPath(Class<? extends Connection> connectionClass);

    /**
     * Succeeds when every table of the script exists.
     */
    public void testInstalledDB() throws DatabaseException {
        run(false, true);
    }

    /**
     * Creates every table of the script.
     */
    public void createDB() throws DatabaseException {
        run(true, false);
    }

    /**
     * Creates the tables of the script that do not exist yet.
     */
    public void updateDB() throws DatabaseException {
        run(false, false);
    }

    /**
     * createAll=true executes every statement. testOnly=true executes none and only collects
     * missing tables. Both false executes only the statements whose table is absent. The three
     * public methods never pass true for both flags.
     */
    private void run(final boolean createAll, final boolean testOnly) throws DatabaseException {
        JDBCHelper jdbcHelper = new JDBCHelper();
        try {
            try {
                jdbcHelper.connect(jdbcDriver, connectionString, userName, password);
            } catch (Exception ex) {
                // Only connection failures get code 6; later plain exceptions become code 8 in the
                // outer catch.
                throw new DatabaseException(6L, "Cannot connect: " + ex.getMessage(), ex);
            }
            Connection connection = jdbcHelper.getConnection();
            Set<String> tables = new HashSet<String>();
            // Lists tables of every schema and type in the current catalog, and lowercases their
            // names so the lookup ignores the case the database reports them in.
            try (ResultSet result = connection.getMetaData().getTables(connection.getCatalog(), null, "%", null)) {
                while (result.next()) {
                    tables.add(result.getString("TABLE_NAME").toLowerCase());
                }
            }
            List<String> missing = new ArrayList<String>();
            for (String statement : readScript(getSqlScriptsPath(connection.getClass()))) {
                Matcher matcher = CREATE_TABLE.matcher(statement);
                // Any other statement uses its whole text as the name. It is therefore executed on
                // update, or reported on test, unless a table has exactly that name.
                String table = matcher.find() ? matcher.group(1) : statement;
                boolean exists = tables.contains(table.toLowerCase());
                if (testOnly) {
                    if (!exists) {
                        missing.add(table);
                    }
                } else if (createAll || !exists) {
                    jdbcHelper.evalSQLCommand(statement);
                }
            }
            // The list can be non-empty only in test mode. It names tables as the script spells
            // them, for example "Missing tables: [vmo_a, vmo_b]".
            if (!missing.isEmpty()) {
                throw new DatabaseException(7L, "Missing tables: " + missing, null);
            }
        } catch (DatabaseException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new DatabaseException(8L, ex.getMessage(), ex);
        } finally {
            // Runs on every outcome, including a connect that failed.
            jdbcHelper.close();
        }
    }

    private static List<String> readScript(final String path) throws Exception {
        List<String> statements = new ArrayList<String>();
        // Loaded through the class loader, so the path has no leading slash; a missing script
        // becomes code 8.
        try (InputStream in = GenericDBInstaller.class.getClassLoader().getResourceAsStream(path + "/" + SQL_SCRIPT_NAME)) {
            if (in == null) {
                throw new DatabaseException(8L, "No SQL script in '" + path + "'", null);
            }
            // Splits on every ';', so the script may use ';' only as a statement terminator. Blank
            // pieces, such as the text after the last ';', are dropped.
            for (String statement : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!statement.trim().isEmpty()) {
                    statements.add(statement.trim());
                }
            }
        }
        return statements;
    }
}
