/*
 * Unchecked exception for a failed connection attempt; its only constructor requires both a
 * message and a cause.
 */
package ch.dunes.common.tools;

/**
 * No connection to the Active Directory server could be made; the cause is the last failure.
 */
public class AdConnectionFailedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public AdConnectionFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
