/*
 * An abstract shared base for Policy and PolicyTemplate that adds no members to DunesObject.
 */
package ch.dunes.model.dunes;

/**
 * What policies and policy templates share.
 */
public abstract class PolicyGeneric extends DunesObject {

	private static final long serialVersionUID = 1L;

	protected PolicyGeneric(String id, String name) {
		super(id, name);
	}
}
