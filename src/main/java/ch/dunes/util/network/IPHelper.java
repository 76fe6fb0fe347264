/*
 * Splits a host text that a user typed into host and port strings, without checking that either
 * one is valid.
 */
package ch.dunes.util.network;

public class IPHelper {

	/**
	 * Splits "host", "host:port", "[v6]" or "[v6]:port" into { host, port }; the port is null when
	 * none is given, the host null when it is blank. A bare IPv6 address (several ':') is all host.
	 */
	public static String[] parseHostAndPort(String text) {
		String s = text == null ? "" : text.trim();
		String[] result = { s, null };
		int colon = s.indexOf(':');
		if (s.startsWith("[") && s.indexOf(']') > 0) {
			int end = s.indexOf(']');
			String rest = s.substring(end + 1);
			// For "[fe80::1]:8281" the host keeps its brackets, "[fe80::1]", and the port is
			// "8281". For "[fe80::1]" the part after the bracket is empty, so the port is null.
			result = new String[] { s.substring(0, end + 1), rest.startsWith(":") ? rest.substring(1) : null };
		} else if (colon >= 0 && colon == s.lastIndexOf(':')) {
			result = new String[] { s.substring(0, colon), s.substring(colon + 1) };
		}
		// A blank input, or text such as ":8281", leaves an empty host, which becomes null here.
		if (result[0].isEmpty()) {
			result[0] = null;
		}
		return result;
	}
}
