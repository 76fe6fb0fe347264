/*
 * Reads the distinguishedName value from a set of directory attributes as a string, and returns an
 * empty string when it cannot be read.
 */
package com.vmware.o11n.plugin.ad.util;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import org.apache.log4j.Logger;

public class IdUtil {

	protected static final Logger log = Logger.getLogger(IdUtil.class);

	public static String getDN(Attributes attrib) throws NamingException {
		try {
            return (String) attrib.get("distinguishedName").get();
        } catch (Exception e) {
            log.error("GetUUID", e);
        }
        // A missing attribute makes get return null, and a non-string value fails the cast; both
        // exceptions are caught above and end here.
        return "";
		
	}
	
}
