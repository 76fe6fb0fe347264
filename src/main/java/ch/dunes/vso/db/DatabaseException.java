package ch.dunes.vso.db;

/**
 * Failure of a database installer action, with a numeric code (6: cannot connect or check the
 * database, 7: tables are missing, 8: a SQL script failed).
 */
public class DatabaseException extends Exception {
    private final long code;

    public DatabaseException(final long aCode, final String message, final Throwable cause) {
        super(message, cause);
        this.code = aCode;
    }
}
