package ch.dunes.plugin.database;

import java.sql.Types;

import org.hibernate.dialect.SQLServerDialect;

/**
 * Overrides default configuration to allow use of nvarchar and ntext in SQLServer.
 *
 */
public class I18nSqlServerHibernateDialect extends SQLServerDialect {

    /**
     * Maps text types to national types so SQL Server stores Unicode; VARCHAR up to length 255
     * becomes nvarchar of that length.
     */
    public I18nSqlServerHibernateDialect() {

        registerColumnType(Types.VARCHAR, 255, "nvarchar($l)");
        registerColumnType(Types.CLOB, "ntext");
        registerColumnType(Types.CHAR, "nchar(1)");

        registerColumnType(Types.BIGINT, "bigint");
        registerColumnType(Types.BIT, "bit");
    }
}
