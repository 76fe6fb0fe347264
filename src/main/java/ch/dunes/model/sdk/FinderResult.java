/*
 * A serializable holder for an inventory object. Its identity comes only from type and id joined
 * by a slash, so equals and hashCode ignore the name and properties.
 */
package ch.dunes.model.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An object of a plug-in's inventory as the server hands it to the client: its type
 * ("&lt;module&gt;:&lt;plug-in type&gt;"), its id in the plug-in, its name and its properties.
 */
public class FinderResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String type;
	private final String id;
	private final String displayName;
	/**
	 * Properties can change even though the other fields are final; put replaces the value of an
	 * existing key.
	 */
	private final Map<String, String> properties = new HashMap<String, String>();

	public FinderResult(String type, String id, String displayName) {
		this.type = type;
		this.id = id;
		this.displayName = displayName;
	}

	/** The id that names the object on the server: its type and its id. */
	public String getDunesId() {
		// Example: type "mod:Host" and id "42" give "mod:Host/42".
		return type + "/" + id;
	}

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String get(String key) {
		return properties.get(key);
	}

	public void put(String key, String value) {
		properties.put(key, value);
	}

	@Override
	public boolean equals(Object obj) {
		// Null, or an object of another class, gives false.
		return obj instanceof FinderResult && getDunesId().equals(((FinderResult) obj).getDunesId());
	}

	@Override
	public int hashCode() {
		return getDunesId().hashCode();
	}

	@Override
	public String toString() {
		return displayName;
	}
}
