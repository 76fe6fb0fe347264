package ch.dunes.model.dunes;

import java.io.Serializable;
import java.util.Date;

/**
 * One saved version of an object: its version label, its date and its content (the object's XML).
 */
public class VersionHistoryItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String version;
	private final Date date;
	final String content;

	public VersionHistoryItem(String version, Date date, String content) {
		this.version = version;
		this.date = date;
		this.content = content;
	}

	public String getVersion() {
		return version;
	}

	public Date getDate() {
		return date;
	}
}
