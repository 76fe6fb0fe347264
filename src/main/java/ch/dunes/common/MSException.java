/*
 * Base checked exception for the directory plug-ins; subclasses such as ADException only narrow
 * the type.
 */
package ch.dunes.common;

/**
 * Checked failure of a directory plug-in operation.
 */
public class MSException extends Exception {
	private static final long serialVersionUID = 1L;

	public MSException(String message) {
		super(message);
	}

	public MSException(String message, Throwable cause) {
		super(message, cause);
	}
}
