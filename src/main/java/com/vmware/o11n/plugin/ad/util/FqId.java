/*
 * Parses and formats the pipe-separated id text. valueOf splits on unescaped separators and falls
 * back to a legacy id when there are not three or four parts. toString writes null parts as empty
 * text. New ids are derived from a root id through createEntryId and attr, which keep the
 * configuration id.
 */
package com.vmware.o11n.plugin.ad.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Fully qualified id of a plug-in object: the server configuration id, the object type, the entry
 * DN (none for a host) and, for an attribute, its name. The text form is
 * "cfgId|type|dn" or "cfgId|type|dn|attribute", each part with '\' and '|' escaped by '\'.
 * Text without that form is a legacy id: a plain DN on the default server, with no type.
 */
public class FqId {
	private static final char SEP = '|';
	private static final char ESC = '\\';

	private final String configurationId;
	private final String type;
	private final String entryDn;
	private final String attribute;

	/** The id of a server's root item: the configuration id under the given type. */
	public FqId(String type, String configurationId) {
		// The public constructor takes the type first and the configuration id second, the reverse
		// of the private one.
		this(configurationId, type, null, null);
	}

	private FqId(String configurationId, String type, String entryDn, String attribute) {
		this.configurationId = configurationId;
		this.type = type;
		this.entryDn = entryDn;
		this.attribute = attribute;
	}

	public static FqId valueOf(String s, String defaultCfgId) {
		List<String> parts = new ArrayList<String>();
		StringBuilder part = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A backslash makes the next character literal, so the text "a\|b" stays one part,
			// "a|b". A backslash at the very end is kept as itself.
			if (c == ESC && i + 1 < s.length()) {
				part.append(s.charAt(++i));
			} else if (c == SEP) {
				parts.add(part.toString());
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		parts.add(part.toString());
		// "CN=Bob,DC=corp" is one part and becomes a legacy id under the default configuration,
		// while "c1|User|CN=Bob" is three parts.
		if (parts.size() != 3 && parts.size() != 4) {
			return new FqId(defaultCfgId, null, s, null);
		}
		// An empty DN part reads back as null, so the root id "c1|RootItem|" round-trips to an id
		// with no DN.
		String dn = parts.get(2).isEmpty() ? null : parts.get(2);
		return new FqId(parts.get(0), parts.get(1), dn, parts.size() == 4 ? parts.get(3) : null);
	}

	public FqId createEntryId(String entryType, String dn) {
		return new FqId(configurationId, entryType, dn, null);
	}

	public FqId attr(String name) {
		return new FqId(configurationId, type, entryDn, name);
	}

	/** The attribute name, else the entry DN, else the configuration id. */
	public String lastId() {
		return attribute != null ? attribute : entryDn != null ? entryDn : configurationId;
	}

	public String getConfigurationId() {
		return configurationId;
	}

	public String getType() {
		return type;
	}

	public String getEntryDn() {
		return entryDn;
	}

	public boolean isEntryId() {
		return entryDn != null && attribute == null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		escape(sb, configurationId).append(SEP);
		escape(sb, type).append(SEP);
		// A null DN writes nothing but leaves the trailing separator, so valueOf still sees three
		// parts.
		escape(sb, entryDn);
		if (attribute != null) {
			escape(sb.append(SEP), attribute);
		}
		return sb.toString();
	}

	private static StringBuilder escape(StringBuilder sb, String part) {
		if (part != null) {
			for (char c : part.toCharArray()) {
				if (c == ESC || c == SEP) {
					sb.append(ESC);
				}
				sb.append(c);
			}
		}
		return sb;
	}
}
