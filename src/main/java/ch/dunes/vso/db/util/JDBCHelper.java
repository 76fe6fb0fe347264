package ch.dunes.vso.db.util;

/**
 * The installers' JDBC connection helper: the same as the command-line tools' one.
 */
public class JDBCHelper extends ch.dunes.tools.util.JDBCHelper {
}
