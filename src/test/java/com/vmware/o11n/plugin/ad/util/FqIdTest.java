/*
 * Checks that FqId text written by toString and read by valueOf keeps configuration id, type and
 * entry DN, and that a bare DN takes valueOf's second argument as its configuration id; ids read
 * back keep their own configuration id rather than that argument.
 */
package com.vmware.o11n.plugin.ad.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FqIdTest {

	@Test
	void textFormRoundTripsDnsWithSpecialCharacters() {
		FqId host = new FqId("RootItem", "cfg|1");
		// Escaped commas, equals signs and backslashes, and plain pipes here and in the
		// configuration id, must all survive the text form.
		String dn = "CN=Smith\\, John \\= x\\\\y|z,OU=A|B,DC=corp";
		FqId entry = host.createEntryId("User", dn);
		FqId read = FqId.valueOf(entry.toString(), "other");
		assertEquals("cfg|1", read.getConfigurationId());
		assertEquals("User", read.getType());
		assertEquals(dn, read.getEntryDn());
		assertEquals(dn, read.lastId());
		assertTrue(read.isEntryId());

		FqId attr = FqId.valueOf(entry.attr("na|me").toString(), "other");
		assertEquals("na|me", attr.lastId());
		assertEquals(dn, attr.getEntryDn());
		assertFalse(attr.isEntryId());

		FqId root = FqId.valueOf(host.toString(), "other");
		assertEquals("cfg|1", root.lastId());
		assertFalse(root.isEntryId());
	}

	@Test
	void legacyDnResolvesToTheDefaultServer() {
		FqId legacy = FqId.valueOf("CN=Bob,DC=corp", "default");
		assertEquals("default", legacy.getConfigurationId());
		assertNull(legacy.getType());
		assertEquals("CN=Bob,DC=corp", legacy.getEntryDn());
	}
}
