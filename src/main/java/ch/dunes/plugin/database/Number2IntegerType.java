/*
 * Hibernate integer type that binds each value by unboxing it to a primitive int and calling
 * PreparedStatement.setInt at the given index.
 */
package ch.dunes.plugin.database;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.type.IntegerType;

/**
 * Allow setting number values for integer property.
 *
 */
public class Number2IntegerType extends IntegerType {

    private static final long serialVersionUID = 1L;

    @Override
    public void set(PreparedStatement st, Integer value, int index, SessionImplementor implementor)
            throws SQLException {
        st.setInt(index, value.intValue());
    }

}
