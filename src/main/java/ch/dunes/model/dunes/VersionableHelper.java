/*
 * Accepts null: a null object counts as not locally modified.
 */
package ch.dunes.model.dunes;

/**
 * Tells whether a versioned object was changed after its last saved version.
 */
public class VersionableHelper {

	public static boolean isLocallyModified(IVersionable object) {
		return object != null && object.isLocallyModified();
	}
}
