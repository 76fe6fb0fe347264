/*
 * A checked exception with a message; the second constructor also keeps the cause.
 */
package ch.dunes.util;

/**
 * A failure reported by or on the way to the server.
 */
public class DunesServerException extends Exception {
	private static final long serialVersionUID = 1L;

	public DunesServerException(String message) {
		super(message);
	}

	public DunesServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
