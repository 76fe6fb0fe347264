/*
 * Holds one static helper that escapes values before they go into a DN.
 */
package ch.dunes.ad.util;

public class NameUtil {

	/**
	 * Escapes the characters that are special in a DN attribute value (RFC 4514): , + " \ &lt; &gt; ; =,
	 * a leading '#' or space and a trailing space. '*' is left alone so that it still works as a
	 * search wildcard. Null stays null.
	 */
	public static String escapeSpecialCharacters(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// For example "#a, b " becomes "\#a\, b\ ": the leading '#', the comma and the
			// trailing space each get one backslash, and a lone " " is escaped only once even
			// though it is both first and last.
			if (",+\"\\<>;=".indexOf(c) >= 0 || (i == 0 && (c == '#' || c == ' '))
					|| (i == value.length() - 1 && c == ' ')) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
