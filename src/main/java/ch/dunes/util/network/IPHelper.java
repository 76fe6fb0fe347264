package ch.dunes.util.network;

public class IPHelper {

	/**
	 * Splits "host", "host:port", "[v6]" or "[v6]:port" into { host, port }; the port is null when
	 * none is given, the host null when it is blank. A bare IPv6 address (several ':') is all host.
	 */
	public static String[] parseHostAndPort(String text) {
		String s = text == null ? "" : text.trim();
		if (s.isEmpty() || s.startsWith(":")) {
			return new String[] { null, s.isEmpty() ? null : s.substring(1) };
		}
		if (s.startsWith("[")) {
			int end = s.indexOf(']');
			if (end > 0) {
				String rest = s.substring(end + 1);
				return new String[] { s.substring(0, end + 1), rest.startsWith(":") ? rest.substring(1) : null };
			}
		}
		int colon = s.indexOf(':');
		if (colon >= 0 && colon == s.lastIndexOf(':')) {
			return new String[] { s.substring(0, colon), s.substring(colon + 1) };
		}
		return new String[] { s, null };
	}
}
