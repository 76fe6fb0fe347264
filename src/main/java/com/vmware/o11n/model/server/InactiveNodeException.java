/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.vmware.o11n.model.server;

/**
 * Raised by a server node that is not the active one of its cluster.
 */
public class InactiveNodeException extends Exception {
	private static final long serialVersionUID = 1L;

	public InactiveNodeException(String message) {
		super(message);
	}
}
