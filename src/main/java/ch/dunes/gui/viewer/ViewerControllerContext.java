/*
 * Holds key/value pairs that a selection carries to its controller; putting a key again replaces
 * its value.
 */
package ch.dunes.gui.viewer;

import java.util.HashMap;
import java.util.Map;

/**
 * Values that come with a selection for the controller that shows it (such as "tab" → "schema").
 */
public class ViewerControllerContext {

	private final Map<String, Object> values = new HashMap<String, Object>();

	public void putValue(String key, Object value) {
		values.put(key, value);
	}
}
