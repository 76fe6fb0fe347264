/*
 * Lets code read and write an object's properties by name, failing with NoSuchPropertyException
 * when the name is unknown.
 */
package ch.dunes.util;

/**
 * An object whose named properties a script reads and writes.
 */
public interface IPropertyBean {

	Object getProperty(String propertyName) throws NoSuchPropertyException;

	void setProperty(String propertyName, Object value) throws NoSuchPropertyException;
}
