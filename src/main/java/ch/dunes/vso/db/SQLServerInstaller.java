package ch.dunes.vso.db;

import ch.dunes.vso.db.util.JDBCHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class SQLServerInstaller extends GenericDBInstaller {

    public static final String SQL_SQLSERVER_SCRIPTS_PATH = "ch/dunes/vso/db/sqlscripts/sqlserver";
    // SQL server 2005 DB need specifics BATCHs scripts (procedures)
    public static final String SQL_SQLSERVER2005_SCRIPTS_PATH = "ch/dunes/vso/db/sqlscripts/sqlserver2005";
    // sql statements used to extract version number (for 2005 sqlserver version check)
    private static final String SQL_SELECT_VERSION = "SELECT @@version";
    private static final int SQLSERVER2005_VERSION_NUMBER = 9;
    // selects the scripts path
    private boolean isVersion2005 = false;

    public SQLServerInstaller(final String connectionString, final String userName, final String password) {
        super("net.sourceforge.jtds.jdbc.Driver", connectionString, userName, password);
        // Resolve app context (standard or 2005)
        try {
            // Connects to the database once, during construction, to pick the script folder. If
            // the server is unreachable or the string cannot be parsed, the standard scripts are
            // used instead.
            isVersion2005 = isVersion2005();
        } catch (Exception ex) {
            // Fallback to standard SQL server version
            isVersion2005 = false;
        }
    }

    @Override
    protected String getSqlScriptsPath(final Class<? extends Connection> connectionClass) {
        // Decided once in the constructor and never re-checked.
        if (isVersion2005) {
            return SQL_SQLSERVER2005_SCRIPTS_PATH;
        } else {
            return SQL_SQLSERVER_SCRIPTS_PATH;
        }
    }

    /**
     * Return true if database version is '2005' version, otherwise false.
     */
    protected boolean isVersion2005()
            throws DatabaseException {
        // Stays false when the query fails or returns no row; only connection and parsing problems
        // throw.
        boolean is2005 = false;
        JDBCHelper jdbcHelper = null;
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;

        try {
            // Obtain jdbc connection
            try {
                jdbcHelper = new JDBCHelper();
                jdbcHelper.connect(jdbcDriver, connectionString, userName, password);
            } catch (Exception ex) {
                throw new DatabaseException(6L, "Cannot connect", ex);
            }
            connection = jdbcHelper.getConnection();

            String version = null;
            // Request version string
            try {
                statement = connection.prepareStatement(SQL_SELECT_VERSION);
                result = statement.executeQuery();
                if (result.next()) {
                    version = result.getString(1);
                }
            } catch (Exception ex) {
                version = null;
            }

            // Check resulting string
            if (version != null) {
                // extractVersion can throw on an unexpected format. The outer catch wraps that in
                // a DatabaseException.
                int dbVersion = extractVersion(version);
                if (dbVersion >= SQLSERVER2005_VERSION_NUMBER) {
                    is2005 = true;
                }
            }

        } catch (DatabaseException ex) {
            // Rethrow internal exception
            throw ex;
        } catch (Exception ex) {
            // Encapsulate in inner exception
            throw new DatabaseException(6L, "Cannot check sql server database version", ex);

        } finally {
            // Runs whether the check succeeds or fails, so the probe connection is released before
            // the constructor continues.
            if (jdbcHelper != null) {
                jdbcHelper.close();
            }
        }

        return is2005;
    }

    /**
     * Extract version number from version string <i>version</i>
     * 
     * @param version
     *            : version string like "Microsoft SQL Server 2005 - 9.00.3042.00 (Intel X86) Feb 9 2007 22:47:07
     *            Copyright (c) 1988-2005 Microsoft Corporation Express Edition with Advanced Services on Windows NT 6.0
     *            (Build 6000: ) "
     * 
     * @return The version number (major version digit)
     */
    private static int extractVersion(final String version) {
        // Only a null string returns 0. Any other input must contain "- " before the version and "
        // (" after it, or bad bounds or a non-numeric field may throw.
        int versionNumber = 0;
        if (version != null) {
            // Search first forced version number field delimiters
            int first = version.indexOf("- ");
            // The search for '(' starts at the dash, so an earlier parenthesis like "(CTP)" in the
            // 2008 sample is skipped.
            int last = version.indexOf('(', first);
            // Example: "... 2005 - 9.00.3042.00 (Intel X86)". Skipping "- " and the space before
            // '(' leaves "9.00.3042.00", whose text before the first '.' gives 9.
            String fullVersionNumber = version.substring(first + 2, last - 1);
            int majorVersionEnd = fullVersionNumber.indexOf('.');
            versionNumber = Integer.valueOf(fullVersionNumber.substring(0, majorVersionEnd)).intValue();
        }

        return versionNumber;
    }

    /**
     * Expected output is 9 for the 2005 sample and 10 for the 2008 sample. Only the text up to the
     * first '(' after the dash matters.
     */
    public static void main(final String[] args) {
        try {

            final String SQL_SERVER_2005_SAMPLE = "Microsoft SQL Server 2005 - 9.00.3042.00 (Intel X86)" + "Feb 9 2007 22:47:07" + "Copyright (c) 1988-2005 Microsoft Corporation"
                    + "Express Edition with Advanced Services on Windows NT 6.0 (Build 6000: )";

            final String SQL_SERVER_2008_SAMPLE = "Microsoft SQL Server code name \"Katmai\" (CTP) - 10.0.1075.23 (Intel X86)\n" + "Nov 8 2007 14:16:26\n"
                    + "Copyright (c) 1988-2007 Microsoft Corporation\n" + "Express Edition on Windows NT 6.0 <X86> (Build 6000: )";

            // Test 'extractVersion' method
            System.out.println("SQL 2005 version number : '" + SQLServerInstaller.extractVersion(SQL_SERVER_2005_SAMPLE) + "'");
            System.out.println("SQL 2008 version number : '" + SQLServerInstaller.extractVersion(SQL_SERVER_2008_SAMPLE) + "'");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
