/*
 * A server package with only an id and a name; two packages are equal when their ids match.
 */
package ch.dunes.model.pkg;

import ch.dunes.model.dunes.DunesObject;

/**
 * A package of the server's elements.
 */
public class Package extends DunesObject {

	private static final long serialVersionUID = 1L;

	public Package(String id, String name) {
		super(id, name);
	}
}
