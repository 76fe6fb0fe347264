/*
 * A concrete policy type; all of its state and behaviour come from DunesObject.
 */
package ch.dunes.model.dunes;

/**
 * A policy of the server.
 */
public class Policy extends PolicyGeneric {

	private static final long serialVersionUID = 1L;

	public Policy(String id, String name) {
		super(id, name);
	}
}
