/*
 * Computes relative names with javax.naming.ldap.LdapName.
 */
package com.vmware.o11n.plugin.ad.util;

import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.ldap.LdapName;

public class LdapUtil {

	/**
	 * The name of an entry relative to a base entry: "CN=Bob,OU=Staff,DC=corp" below "DC=corp"
	 * gives "CN=Bob,OU=Staff". A DN that is not the base or below it is invalid.
	 */
	public static LdapName convertToRDN(String dn, String baseDn) throws NamingException {
		LdapName name = new LdapName(dn);
		LdapName base = new LdapName(baseDn);
		// LdapName numbers components from the rightmost, so startsWith matches the base against
		// the right-hand end of the DN.
		if (!name.startsWith(base)) {
			throw new InvalidNameException(dn + " is not below " + baseDn);
		}
		// A DN equal to the base gives an empty name.
		return (LdapName) name.getSuffix(base.size());
	}
}
