/*
 * Represents an organizational-unit directory entry and passes its constructor arguments straight
 * through to Container. Both isDnCorrect checks apply one rule to the objectClass values: there
 * must be at least two, and the second must be exactly "organizationalUnit" (case-sensitive).
 * getFinderType names the type the factory uses to look it up.
 */
package ch.dunes.ad.object;

import ch.dunes.ad.ADException;
import ch.dunes.ad.object.interfaces.IADBase;
import ch.dunes.ad.object.interfaces.IOU;
import ch.dunes.common.object.interfaces.ICredentials;
import ch.dunes.common.plugin.MSPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;

import com.vmware.o11n.plugin.ad.util.FqId;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * Organizational unit: directory entry recognised by an "organizationalUnit" objectClass.
 */
public class OU extends Container implements IOU {

	public OU(ICredentials credentials, FqId fqId, DirContext ctx,
			Attributes attrib, IADBase parent,
			IPluginNotificationHandler notificationHandler,
			MSPluginFactory factory) throws NamingException {
		super(credentials, fqId, ctx, attrib, parent, notificationHandler,
				factory);
	}

	public boolean isDnCorrect() {
		try {
			String[] classes = getArrayAttribute("objectClass");
			// Requires at least two objectClass values, with exactly "organizationalUnit" second.
			return (classes.length >= 2 && classes[1].compareTo("organizationalUnit") == 0);
		} catch (ADException e) {
			// An objectClass attribute that cannot be read counts as not an organizational unit,
			// rather than failing the caller.
			return false;
		}
	}

	public static boolean isDnCorrect(String[] classes) {
		// Same test for callers that already hold the values; a one-value array such as only "top"
		// gives false.
		return (classes.length >= 2 && classes[1].compareTo("organizationalUnit") == 0);
	}

	/**
	 * The type name under which the factory finds organizational units.
	 */
	@Override
	public String getFinderType() {
		return "OrganizationalUnit";
	}
}
