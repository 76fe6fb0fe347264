/*
 * Static helpers that look up a Hibernate mapping by entity name and convert identifier values to
 * and from strings according to the identifier's mapped type. convertIdFromString parses integer,
 * long, double and date ids and returns the text unchanged for other types. convertIdToString
 * drops the fraction of whole Doubles for integer and long ids.
 */
package ch.dunes.plugin.database;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.hibernate.cfg.Configuration;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.type.DateType;
import org.hibernate.type.DoubleType;
import org.hibernate.type.IntegerType;
import org.hibernate.type.LongType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Just a helper class to handle persistent objects.
 *
 */
public class PersistentObjectHelper {

    protected static Logger log = LoggerFactory.getLogger(DatabaseConnection.class);

    public static PersistentClass getPersistentClassForName(Configuration hibernateConfig, String type) {
        return hibernateConfig.getClassMapping(type);
    }

    public static String convertIdToString(PersistentClass persistentClass, Serializable value) {

        if (persistentClass.hasIdentifierProperty()) {
            Property property = persistentClass.getIdentifierProperty();
            try {

                if (property.getType() instanceof IntegerType) {
                    if (value instanceof Double) {
                        Double number = (Double) value;
                        // A Double is written without its fraction only when it is whole: 42.0 for
                        // an integer id gives "42", while 42.5 falls through to toString and gives
                        // "42.5".
                        if (Math.round(number.doubleValue()) == number.doubleValue()) {
                            return Integer.valueOf(number.intValue()).toString();
                        }
                    }
                } else {
                    if (property.getType() instanceof LongType) {
                        if (value instanceof Double) {
                            Double number = (Double) value;
                            if (Math.round(number.doubleValue()) == number.doubleValue()) {

                                return Long.valueOf(number.longValue()).toString();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log.error("convertIdToString() --> ", e);
            }
        }

        // This is reached for every non-Double value, for fractional Doubles, for other id types
        // and when there is no identifier.
        return value.toString();
    }

    public static Serializable convertIdFromString(PersistentClass persistentClass, String value) {

        if (persistentClass.hasIdentifierProperty()) {
            Property property = persistentClass.getIdentifierProperty();
            if (property.getType() instanceof IntegerType) {

                // Non-numeric or out-of-range text throws NumberFormatException to the caller.
                return Integer.valueOf(value);
            } else {
                if (property.getType() instanceof LongType) {

                    return Long.valueOf(value);
                } else {
                    if (property.getType() instanceof DoubleType) {

                        return Double.valueOf(value);
                    } else {
                        if (property.getType() instanceof DateType) {
                            // The date is parsed with SimpleDateFormat's default pattern for the
                            // default locale; text that does not fit that pattern yields null.
                            DateFormat dateFormat = new SimpleDateFormat();
                            try {

                                return dateFormat.parse(value);
                            } catch (ParseException e) {
                                return null;
                            }
                        }
                    }
                }
            }
        }

        // Other identifier types, and mappings without an identifier, keep the id as the given
        // String.
        return value;
    }
}
