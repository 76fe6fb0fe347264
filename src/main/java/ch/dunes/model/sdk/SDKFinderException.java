/*
 * Carries two texts: the message that goes to the exception chain, and separate details. Both are
 * set once when the exception is created.
 */
package ch.dunes.model.sdk;

/**
 * A plug-in failed to answer an inventory call; the details tell why.
 */
public class SDKFinderException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String details;

	public SDKFinderException(String message, String details) {
		super(message);
		this.details = details;
	}

	public String getDetails() {
		return details;
	}
}
