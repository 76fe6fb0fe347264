/*
 * Turns command-line options into a `DBTool` bound to one database type, then runs either one
 * action or an interactive menu. `main` reads the options through `CommandLine`, checks the ones
 * the chosen type needs, and exits with status 1 when a value is missing or unknown.
 * `ActionsHandler` builds a `DBInstaller` method name by putting the type name in place of the
 * `=DB=` marker. It then calls that method by reflection, passing either the path and config file
 * or the URL, user name and password. `InteractiveModeHandler` reads single characters from
 * standard input and sends them to the same handler until `'0'` or end of input.
 */
package ch.dunes.vso.db.tools;

import ch.dunes.vso.db.DBInstaller;
import ch.dunes.vso.db.DatabaseException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Command line tool to test, create or update a VS-O database.
 */
public class DBTool {

    /**
     * Command keywords. `main` tests them in the order `-i`, test, create, update, compact, so
     * only the first one present runs, whatever the argument order.
     */
    private static final String CMD_TEST_DB = "-test-db";
    private static final String CMD_CREATE_DB = "-create-db";
    private static final String CMD_UPDATE_DB = "-update-db";
    private static final String CMD_COMPACT_TABLES = "-compact-tables";

    /**
     * `-dbType` is matched against these names without regard to case. `callMethod` then puts its
     * own fixed spelling into the method name, so a user value of `mysql` still yields `MySQL`.
     */
    private static final String DB_TYPE_MCKOI = "Mckoi";
    private static final String DB_TYPE_ORACLE = "Oracle";
    private static final String DB_TYPE_MYSQL = "MySQL";
    private static final String DB_TYPE_SQLSERVER = "SQLServer";
    private static final String DB_TYPE_ONEDB = "OneDB";

    /**
     * Marker replaced by the type name in the three method templates. With Oracle,
     * `METHOD_TEST_DB` becomes `testOracleInstalledDB`. `replaceAll` reads it as a regex, and
     * `=DB=` holds no special characters.
     */
    private static final String REGEX_DB_NAME = "=DB=";
    private static final String METHOD_TEST_DB = "test" + REGEX_DB_NAME + "InstalledDB";
    private static final String METHOD_CREATE_DB = "create" + REGEX_DB_NAME + "DB";
    private static final String METHOD_UPDATE_DB = "update" + REGEX_DB_NAME + "DB";

    /**
     * Created in both constructors, so the single command and the interactive menu share one
     * handler and, through it, one `DBInstaller`.
     */
    private ActionsHandler actionsHandler = null;

    private String dbType = null;
    /**
     * Only the Mckoi constructor sets the path and config file. In that case the URL, user name
     * and password stay null; with the other constructor it is the reverse.
     */
    private String mckoiDbPath = null;
    private String mckoiDbConfigFile = null;
    private String dbConnectionString = null;
    private String dbUsername = null;
    private String dbPassword = null;

    public DBTool(final String aDbType, final String anUrl, final String anUsername,
            final String aPassword) {
        // Kept exactly as typed. Every later comparison uses `equalsIgnoreCase`, so `oracle` and
        // `ORACLE` both select Oracle.
        this.dbType = aDbType;
        this.dbConnectionString = anUrl;
        this.dbUsername = anUsername;
        this.dbPassword = aPassword;

        this.actionsHandler = new ActionsHandler();
    }

    public DBTool(final String aPath, final String aConfigFile) {
        // The type is forced to the constant spelling, whatever case the user typed for `mckoi`.
        this.dbType = DB_TYPE_MCKOI;
        this.mckoiDbPath = aPath;
        this.mckoiDbConfigFile = aConfigFile;

        this.actionsHandler = new ActionsHandler();
    }

    public String getDbType() {
        return dbType;
    }

    /**
     * Print program usage.
     */
    private static void printUsage() {
        System.out.println("\nUsage :\n\tDBTool\t-dbType mckoi -dbPath <path> -dbConfigFile < file>");
        System.out.println("\t\t\tOR");
        System.out.println("\t\t-dbType " + "<oracle|mysql|sqlserver|onedb> " + "-url <jdbc connection string> " + "-u <username> "
                + "-p <password>");
        System.out.println("\t\t\tAND");
        System.out.println("\t\t-i (interactive mode)");
        System.out.println("\t\t\tOR");
        System.out.println("\t\t" + CMD_TEST_DB + " | " + CMD_CREATE_DB + " | " + CMD_UPDATE_DB + " | "
                + CMD_COMPACT_TABLES + " (only with 'mckoi' dbType)\n");
    }

    public static void main(final String[] args) {
        try {
            CommandLine cl = new CommandLine(args);
            String dbType = null;
            String path = null;
            String configFile = null;
            String url = null;
            String username = null;
            String password = null;

            // Print help
            if (cl.containsKeywordFrom("-h,-help")) {
                // Help is checked before anything is validated, so `-h` works even when required
                // options are missing.
                printUsage();
                System.exit(0);
            }

            // dbType value
            dbType = cl.getKeywordValue("-dbType");

            // path & configFile values (only for dbType = mckoi)
            path = cl.getKeywordValue("-dbPath");
            // `getKeywordValue` returns the argument that follows the keyword. A keyword given as
            // the last argument yields null and is reported below as missing. For example,
            // `-dbPath /x -dbConfigFile` gives `configFile` = null.
            configFile = cl.getKeywordValue("-dbConfigFile");

            // connection string (oracle, mysql, sqlserver)
            url = cl.getKeywordValue("-url");

            // username (oracle, mysql, sqlserver)
            username = cl.getKeywordValue("-u");

            // password (oracle, mysql, sqlserver)
            password = cl.getKeywordValue("-p");

            // Check DB target (type url username password or path configFile)
            DBTool dbTool = null;
            // `System.exit` does not return. So past this check `dbType` is non-null, and after
            // the type branches `dbTool` is always set.
            if (dbType == null) {
                System.err.println("\nRequired keyword ('-dbType') is missing, use -h for more information.\nExiting.\n");
                System.exit(1);
            }
            // Mckoi needs only the path and config file; any `-url`, `-u` or `-p` read above is
            // ignored.
            if (dbType.equalsIgnoreCase(DB_TYPE_MCKOI)) {

                // Specific properties required for Mckoi type (path and config file)
                if (path == null) {
                    System.err.println("\nRequired keyword ('-dbPath') is missing, use -h for more information.\nExiting.\n");
                    System.exit(1);
                }
                if (configFile == null) {
                    System.err.println("\nRequired keyword ('-dbConfigFile') is missing, use -h for more information.\nExiting.\n");
                    System.exit(1);
                }

                dbTool = new DBTool(path, configFile);

            } else if (dbType.equalsIgnoreCase(DB_TYPE_ORACLE) || dbType.equalsIgnoreCase(DB_TYPE_MYSQL) || dbType.equalsIgnoreCase(DB_TYPE_SQLSERVER)
                    || dbType.equalsIgnoreCase(DB_TYPE_ONEDB)) {
                // Specific properties required for Oracle, mysql, sqlserver type
                if (url == null) {
                    System.err.println("\nRequired keyword ('-url') is missing, use -h for more information.\nExiting.\n");
                    System.exit(1);
                }
                if (username == null) {
                    System.err.println("\nRequired keyword ('-u') is missing, use -h for more information.\nExiting.\n");
                    System.exit(1);
                }
                if (password == null) {
                    System.err.println("\nRequired keyword ('-p') is missing, use -h for more information.\nExiting.\n");
                    System.exit(1);
                }

                // The raw `dbType` string goes to the constructor, which is why `callMethod`
                // matches it again without regard to case.
                dbTool = new DBTool(dbType, url, username, password);

            } else {
                System.err.println("\nUnknown dbType value ('" + dbType + "'), use -h for more information.\nExiting.\n");
                System.exit(1);
            }

            // Check option
            boolean succeeded = true;
            // `-i` wins over any command keyword. `succeeded` stays true in this mode, so leaving
            // the menu exits with status 0.
            if (cl.containsKeyword("-i")) {
                // Interactive mode
                DBTool.InteractiveModeHandler interactiveModeHandler = dbTool.new InteractiveModeHandler();
                // The menu is printed once; the loop below shows only a prompt for each later
                // choice.
                interactiveModeHandler.showMenu();
                interactiveModeHandler.askActionRunLoop();

            } else if (cl.containsKeyword(CMD_TEST_DB)) {
                // Test an existing database (without modification)
                succeeded = dbTool.actionsHandler.testDB();

            } else if (cl.containsKeyword(CMD_CREATE_DB)) {
                // Create the database
                succeeded = dbTool.actionsHandler.createDB();

            } else if (cl.containsKeyword(CMD_UPDATE_DB)) {
                // Update (version upgrade) the database
                succeeded = dbTool.actionsHandler.updateDB();

            } else if (cl.containsKeyword(CMD_COMPACT_TABLES)) {
                // Compact all tables of the database
                succeeded = dbTool.actionsHandler.compactTables();

            } else {
                // Neither `-i` nor any command keyword was given.
                System.err.println("\nRequired keyword is missing, use -h for more information.\nExiting.\n");
                System.exit(1);
            }

            // Actions catch their own failures and print them; a failed command then exits with
            // status 1 after this line. The interactive menu returns normally.
            System.out.println("\nExiting.\n");
            System.out.flush();
            if (!succeeded) {
                System.exit(1);
            }

        } catch (Exception ex) {
            // Errors outside the actions, such as bad setup, give exit status 1 too.
            System.err.println("\n" + ex.getMessage() + "\nExiting.\n");
            System.exit(1);
        }

    }

    /**
     * Non-static inner class, so it reads the enclosing `dbType` and `actionsHandler` directly;
     * `main` creates it with `dbTool.new`.
     */
    private class InteractiveModeHandler {

        /**
         * Choices are compared with the raw character codes that `System.in` returns, so typing 1
         * gives code 49, which equals `MENU_TESTDB`.
         */
        private static final char MENU_EXIT = '0';
        private static final char MENU_TESTDB = '1';
        private static final char MENU_CREATEDB = '2';
        private static final char MENU_UPDATEDB = '3';
        private static final char MENU_COMPACTTABLES = '4';

        private int waitKeyPress() {
            try {
                // Reads a single character. The newline typed after a choice is read on the next
                // call and falls through the switch unchanged.
                // End of input ends the menu as '0' does.
                int c = System.in.read();
                return c < 0 ? MENU_EXIT : c;
            } catch (IOException ex) {
                // Code 0 is the NUL character, not `MENU_EXIT` (`'0'`). It matches no case in
                // `askAction`, so the loop prompts and reads again.
                return 0;
            }
        }

        public void showMenu() {
            System.out.println("\n\t1. Test an existing database");
            System.out.println("\t2. Create a VS-O database");
            System.out.println("\t3. Update an existing VS-O database");
            // Option 4 is listed only for Mckoi. `askAction` checks the same condition before
            // acting on `'4'`.
            if (dbType.equalsIgnoreCase(DB_TYPE_MCKOI)) {
                System.out.println("\t4. Compact all tables");
            }

            System.out.println("\n\t0. Exit\n");
            System.out.flush();
        }

        /**
         * Repeats until `askAction` returns `'0'`. Every other character, including the newline
         * typed after a choice, just leads to another prompt, so one choice shows two prompts.
         */
        private void askActionRunLoop() {
            char c = '.';

            while (c != MENU_EXIT) {
                // `askAction` returns the int code of the `char` it read, and the cast brings it
                // back to that character.
                c = (char) this.askAction();
            }
        }

        private int askAction() {

            System.out.print("\n > ");
            char c = (char) waitKeyPress();

            // Characters with no case, such as `'0'`, a newline or a letter, do nothing here;
            // stopping is left to `askActionRunLoop`.
            switch (c) {

                case MENU_TESTDB:
                    // The menu discards each action's boolean result; every action prints its own
                    // success or failure line.
                    actionsHandler.testDB();
                    break;

                case MENU_CREATEDB:
                    actionsHandler.createDB();
                    break;

                case MENU_UPDATEDB:
                    actionsHandler.updateDB();
                    break;

                case MENU_COMPACTTABLES:
                    if (dbType.equalsIgnoreCase(DB_TYPE_MCKOI)) {
                        actionsHandler.compactTables();
                    }
                    break;
            }

            return c;
        }

    }

    /**
     * Each public action prints a start line, runs `callMethod`, and turns any exception into a
     * printed reason and false. None of them throws, which the menu and `main` rely on.
     */
    private class ActionsHandler {

        /**
         * One installer per handler, reused for every action. It is the reflection target whose
         * class must declare the generated methods, with only `String` parameters.
         */
        private DBInstaller dbInstaller = new DBInstaller();

        public boolean testDB() {
            System.out.println("\nTesting DB...");

            try {
                callMethod(METHOD_TEST_DB);
                System.out.println("DB has been successfully tested.\n");
                return true;

            } catch (Exception ex) {
                System.out.println("\nTesting DB failed. Reason: " + ex.getMessage() + "\n");
                return false;
            }
        }

        public boolean createDB() {
            System.out.println("\nCreating DB...");

            try {
                callMethod(METHOD_CREATE_DB);
                System.out.println("DB has been successfully created.\n");
                return true;

            } catch (Exception ex) {
                System.out.println("\nCreating DB failed. Reason: " + ex.getMessage() + "\n");
                return false;
            }

        }

        public boolean updateDB() {
            System.out.println("\nUpdating DB...");

            try {
                callMethod(METHOD_UPDATE_DB);
                System.out.println("DB has been successfully updated.\n");
                return true;

            } catch (Exception ex) {
                System.out.println("\nUpdating DB failed. Reason: " + ex.getMessage() + "\n");
                return false;
            }
        }

        /**
         * Never returns true. For Mckoi it throws and catches its own exception to print the
         * unsupported reason, and other types get a not-supported message. So `-compact-tables`
         * always ends with exit status 1.
         */
        public boolean compactTables() {
            System.out.println("\nCompacting tables...");

            // This is only for mckoi database, so display stop message
            if (dbType.equalsIgnoreCase(DB_TYPE_MCKOI)) {

                try {
                    throw new IllegalArgumentException("McKoi no longer supported");

                } catch (Exception ex) {
                    System.out.println("\nCompacting all tables failed. Reason: " + ex.getMessage() + "\n");
                    return false;
                }
            } else {
                System.out.println("\nCompacting all tables not supported with db '" + dbType + "'\n");
                return false;
            }
        }

        /**
         * Picks the argument array and type name for `dbType`, fills the template, and hands both
         * to `invokeMethod`. Example: Mckoi with `METHOD_UPDATE_DB` calls `updateMckoiDB(path,
         * configFile)`; MySQL with `METHOD_CREATE_DB` calls `createMySQLDB(url, user, password)`.
         */
        private void callMethod(final String methodBaseName) throws InvocationTargetException, DatabaseException {
            String method = null;
            Object[] args = null;

            // McKoi type
            if (dbType.equalsIgnoreCase(DB_TYPE_MCKOI)) {

                args = new Object[]{mckoiDbPath, mckoiDbConfigFile};
                method = methodBaseName.replaceAll(REGEX_DB_NAME, "Mckoi");

                // Oracle type
            } else if (dbType.equalsIgnoreCase(DB_TYPE_ORACLE)) {

                args = new Object[]{dbConnectionString, dbUsername, dbPassword};
                method = methodBaseName.replaceAll(REGEX_DB_NAME, "Oracle");

                // MySQL type
            } else if (dbType.equalsIgnoreCase(DB_TYPE_MYSQL)) {

                args = new Object[]{dbConnectionString, dbUsername, dbPassword};
                method = methodBaseName.replaceAll(REGEX_DB_NAME, "MySQL");

                // SQLSERVER type
            } else if (dbType.equalsIgnoreCase(DB_TYPE_SQLSERVER)) {

                args = new Object[]{dbConnectionString, dbUsername, dbPassword};
                method = methodBaseName.replaceAll(REGEX_DB_NAME, "SQLServer");

                // ONE_DB type
            } else if (dbType.equalsIgnoreCase(DB_TYPE_ONEDB)) {

                args = new Object[]{dbConnectionString, dbUsername, dbPassword};
                method = methodBaseName.replaceAll(REGEX_DB_NAME, "OneDB");

            } else {

                // `main` rejects unknown types before building a `DBTool`. This branch covers a
                // tool built directly through the public constructor with another type.
                throw new IllegalArgumentException("Unsupported db type '" + dbType + "'");
            }

            invokeMethod(this.dbInstaller, method, args);
        }

        /**
         * Get the desired method on target then invoke it with 'args' arguments.
         * 
         * This method has been written to permit special exception handling and propagation.
         */
        private Object invokeMethod(final Object aTarget, final String methodName, final Object[] args) throws InvocationTargetException, DatabaseException {

            Object result = null;
            if (aTarget == null) {
                return null;
            }

            try {
                Class[] params = null;

                // Construct typed parameters
                if (args != null && args.length > 0) {
                    params = new Class[args.length];
                    for (int ii = 0; ii < args.length; ii++) {
                        // Parameter types come from each argument's runtime class, so the target
                        // method must declare exactly those classes, and no argument may be null.
                        // Here every argument is a `String`, so the lookup is for `String`
                        // parameters only.
                        params[ii] = args[ii].getClass();
                    }
                }

                // Get desired method by signature
                Method selector = aTarget.getClass().getMethod(methodName, params);
                // `Class.getMethod` throws `NoSuchMethodException` when no public method matches.
                // That exception reaches the last catch, which names the method and class.
                if (selector != null) {
                    // Invoke method
                    result = selector.invoke(aTarget, args);
                } else {
                    throw new InvocationTargetException(null, "No such method exception ('" + methodName + "')");
                }
            } catch (InvocationTargetException ex) {

                // Extract encapsulated exception
                Throwable targetEx = ex.getTargetException();

                // Repercute checked exception
                if (targetEx instanceof DatabaseException) {

                    // A `DatabaseException` from the target is rethrown unwrapped, so the action
                    // prints the installer's own message as the reason.
                    throw (DatabaseException) targetEx;

                } else {
                    // Repercute original exception; Method.invoke's wrapper has no message, so
                    // the new one carries the cause's class and message for the actions to print
                    throw new InvocationTargetException(targetEx, targetEx.toString());
                }
            } catch (Exception ex) {

                // Any other failure during lookup or invocation, such as a missing method or wrong
                // arguments, is wrapped with the method and target class names. The calling action
                // prints this text as the failure reason.
                throw new InvocationTargetException(ex, "Error while invoking method '" + methodName + "' on target : '" + aTarget.getClass().getName()
                        + "'");

            }

            // No error
            return result;
        }

    }
}
