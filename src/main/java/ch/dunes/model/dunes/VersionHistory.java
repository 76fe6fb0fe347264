/*
 * Holds one object's saved versions as an ordered list of items. A version label is found by
 * scanning from the first item. Content is read through getItemContent, which reads the
 * package-private field of VersionHistoryItem.
 */
package ch.dunes.model.dunes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The saved versions of one object (null id: an object not yet on the server). The history of a
 * deleted object carries the date of its deletion.
 */
public class VersionHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String dunesObjectId;
	private final List<VersionHistoryItem> items = new ArrayList<VersionHistoryItem>();
	private Date deletionDate;

	public VersionHistory(String dunesObjectId) {
		this.dunesObjectId = dunesObjectId;
	}

	public String getDunesObjectId() {
		return dunesObjectId;
	}

	public Date getDeletionDate() {
		return deletionDate;
	}

	public void setDeletionDate(Date deletionDate) {
		this.deletionDate = deletionDate;
	}

	public void addItem(VersionHistoryItem item) {
		items.add(item);
	}

	/** The item of that version label, or null. */
	public VersionHistoryItem findVersion(String version) {
		for (VersionHistoryItem item : items) {
			// If labels repeat, the first item with that label wins.
			if (item.getVersion().equals(version)) {
				return item;
			}
		}
		return null;
	}

	public String getItemContent(VersionHistoryItem item) {
		// A null item, which findVersion returns for an unknown label, gives null content.
		return item == null ? null : item.content;
	}

	@Override
	public String toString() {
		return "VersionHistory " + dunesObjectId;
	}
}
