/*
 * Turns a type name and a DN-escaped name query into an LDAP filter string. constructSearchFilter
 * joins the objectClass clause from typeFilter with a name clause whose value toFilterValue
 * re-escapes for filters. constructSearchFilterWithType first escapes plain text so that it is
 * matched literally. Unknown type names fall back to matching any objectClass.
 */
package ch.dunes.common.tools;

/**
 * Builds LDAP search filters for the plug-in's object types ("User", "UserGroup", "Group",
 * "OrganizationalUnit", "ComputerAD") matched on their name; computers also on their DNS host name.
 */
public class ADFilter {

	/**
	 * @param escapedQuery the name, its DN special characters escaped with '\'; '*' is a wildcard.
	 *            Null or empty matches every object of the type.
	 * @param exact false to match names that contain the query
	 */
	public String constructSearchFilter(String type, String escapedQuery, boolean exact) {
		// An empty query gives the bare type clause, so "User" with "" yields only the
		// user-but-not-computer clause.
		if (escapedQuery == null || escapedQuery.isEmpty()) {
			return typeFilter(type);
		}
		String value = toFilterValue(escapedQuery);
		if (!exact) {
			// These stars are added after re-escaping, so they stay wildcards while a query's own
			// escaped stars do not.
			value = "*" + value + "*";
		}
		String nameFilter = "(name=" + value + ")";
		if ("ComputerAD".equals(type)) {
			// For type "ComputerAD", query "pc1" and exact matching, the result is
			// (&(objectClass=computer)(|(name=pc1)(dNSHostName=pc1))).
			nameFilter = "(|" + nameFilter + "(dNSHostName=" + value + "))";
		}
		return "(&" + typeFilter(type) + nameFilter + ")";
	}

	/**
	 * @param filter plain text that the names must contain; null or empty matches every object of
	 *            the type
	 */
	public String constructSearchFilterWithType(String type, String filter) {
		// Backslashes are doubled first so that the escapes added for '*' are not doubled again:
		// "a*b" reaches toFilterValue as a\*b, ends as a\2ab and is wrapped in wildcards.
		return constructSearchFilter(type, filter == null ? null : filter.replace("\\", "\\\\").replace("*", "\\*"), false);
	}

	private String typeFilter(String type) {
		if ("User".equals(type)) {
			return "(&(objectClass=user)(!(objectClass=computer)))";
		} else if ("UserGroup".equals(type)) {
			return "(objectClass=group)";
		} else if ("Group".equals(type)) {
			return "(objectClass=container)";
		} else if ("OrganizationalUnit".equals(type)) {
			return "(objectClass=organizationalUnit)";
		} else if ("ComputerAD".equals(type)) {
			return "(objectClass=computer)";
		}
		return "(objectClass=*)";
	}

	/**
	 * Turns DN escaping into filter escaping (RFC 4515): "Smith\, J(r)" gives "Smith, J\28r\29".
	 */
	private String toFilterValue(String escaped) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < escaped.length(); i++) {
			char c = escaped.charAt(i);
			// A backslash takes the next character literally; a backslash at the very end has no
			// next character, stays itself and is hex-escaped below.
			boolean literal = c == '\\' && i + 1 < escaped.length();
			if (literal) {
				c = escaped.charAt(++i);
			}
			// An unescaped '*' passes through as a wildcard; the other special characters become a
			// backslash and two hex digits.
			if (c == '(' || c == ')' || c == '\0' || (c == '\\') || (literal && c == '*')) {
				sb.append(String.format("\\%02x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
