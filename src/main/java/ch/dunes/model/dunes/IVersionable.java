/*
 * A read-only view of the version label and local-change flag; DunesObject's getters already meet
 * it.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.IPackageable;

/**
 * A model object kept under version (workflows, actions, policy templates, resources).
 */
public interface IVersionable extends IPackageable {

	String getVersion();

	boolean isLocallyModified();
}
