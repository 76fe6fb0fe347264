/*
 * Tells whether a text is null, empty, or only characters that trim removes.
 */
package ch.dunes.util;

public class StringUtil {

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}
}
