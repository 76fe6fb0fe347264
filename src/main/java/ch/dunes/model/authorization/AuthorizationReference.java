/*
 * A plain DunesObject subclass with only an id and a name; two references are equal when their ids
 * match.
 */
package ch.dunes.model.authorization;

import ch.dunes.model.dunes.DunesObject;

/**
 * A reference that an authorization element holds to another element of the server.
 */
public class AuthorizationReference extends DunesObject {

	private static final long serialVersionUID = 1L;

	public AuthorizationReference(String id, String name) {
		super(id, name);
	}
}
