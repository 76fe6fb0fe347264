/*
 * Hibernate long type that binds each value by unboxing it to a primitive long and calling
 * PreparedStatement.setLong at the given index.
 */
package ch.dunes.plugin.database;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.type.LongType;

/**
 * Allow setting number values for long property.
 *
 */
public class Number2LongType extends LongType {

    private static final long serialVersionUID = 1L;

    @Override
    public void set(PreparedStatement st, Long value, int index, SessionImplementor implementor)
            throws SQLException {
        st.setLong(index, value.longValue());
    }
}
