/*
 * A fixed pair of a version label and its stored content.
 */
package ch.dunes.model.dunes;

import java.io.Serializable;

/**
 * One saved version of an object: its version label and its content (the object's XML).
 */
public class VersionHistoryItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String version;
	/**
	 * This field is package-private and has no getter, so code outside this package reads it
	 * through VersionHistory.getItemContent.
	 */
	final String content;

	public VersionHistoryItem(String version, String content) {
		this.version = version;
		this.content = content;
	}

	public String getVersion() {
		return version;
	}
}
