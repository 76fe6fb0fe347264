package ch.dunes.model.dunes;

import java.io.Serializable;

/**
 * The saved versions of a versioned object, known by the object's id (null: an empty history).
 */
public class VersionHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String dunesObjectId;

	public VersionHistory(String dunesObjectId) {
		this.dunesObjectId = dunesObjectId;
	}

	public String getDunesObjectId() {
		return dunesObjectId;
	}
}
