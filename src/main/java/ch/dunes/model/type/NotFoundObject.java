/*
 * Keeps the type and id of the missing object and shows both as text.
 */
package ch.dunes.model.type;

import java.io.Serializable;

/**
 * Stands for an inventory object that its plug-in no longer finds.
 */
public class NotFoundObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String type;
	private final String id;

	public NotFoundObject(String type, String id) {
		this.type = type;
		this.id = id;
	}

	@Override
	public String toString() {
		// For type "AD:User" and id "7" this gives "Not found: AD:User 7".
		return "Not found: " + type + " " + id;
	}
}
