/*
 * A checked exception with no message or cause, thrown by IPropertyBean implementations for an
 * unknown name.
 */
package ch.dunes.util;

/**
 * Thrown when a property name is not one of the bean's properties.
 */
public class NoSuchPropertyException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoSuchPropertyException() {
		super();
	}
}
