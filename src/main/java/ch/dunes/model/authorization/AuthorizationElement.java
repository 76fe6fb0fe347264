/*
 * A model object with only an id and a name; equality and factory handling come from DunesObject.
 */
package ch.dunes.model.authorization;

import ch.dunes.model.dunes.DunesObject;

/**
 * An authorization element (a user or group with rights).
 */
public class AuthorizationElement extends DunesObject {

	private static final long serialVersionUID = 1L;

	public AuthorizationElement(String id, String name) {
		super(id, name);
	}
}
