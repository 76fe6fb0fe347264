/*
 * Carries an installer failure's message and cause to Exception; the constructor takes the code
 * but keeps no field for it.
 */
package ch.dunes.vso.db;

/**
 * Failure of a database installer action. The code names the failure where it is thrown (6: cannot
 * connect or check the database, 7: tables are missing, 8: a SQL script failed); nothing reads it.
 */
public class DatabaseException extends Exception {

    public DatabaseException(final long aCode, final String message, final Throwable cause) {
        super(message, cause);
    }
}
