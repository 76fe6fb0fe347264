/*
 * Pairs an inventory type name with the name shown for it. Both values are set in the constructor
 * and never change afterwards.
 */
package ch.dunes.model.sdk;

import java.io.Serializable;

/**
 * A type of a plug-in's inventory and the name it shows.
 */
public class SDKTypeDescription implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String type;
	private final String displayName;

	public SDKTypeDescription(String type, String displayName) {
		this.type = type;
		this.displayName = displayName;
	}

	public String getType() {
		return type;
	}

	public String getDisplayName() {
		return displayName;
	}
}
