/*
 * Models a directory container entry on top of the inherited Container behaviour: it recognizes
 * itself by its objectClass list, refuses renaming and does nothing when destroyed.
 */
package ch.dunes.ad.object;

import ch.dunes.ad.ADException;
import ch.dunes.ad.object.interfaces.IADBase;
import ch.dunes.ad.object.interfaces.IGroup;
import ch.dunes.common.object.interfaces.ICredentials;
import ch.dunes.common.plugin.MSPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;

import com.vmware.o11n.plugin.ad.util.FqId;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public class Group extends Container implements IGroup {

	public Group(ICredentials credentials, FqId fqId, DirContext ctx,
			Attributes attrib, IADBase parent,
			IPluginNotificationHandler notificationHandler,
			MSPluginFactory factory) throws NamingException {
		super(credentials, fqId, ctx, attrib, parent, notificationHandler,
				factory);
	}

	/**
	 * True only when objectClass can be read and its second value is exactly "container"; a read
	 * failure gives false instead of an exception.
	 */
	public boolean isDnCorrect() {
		try {
			String[] classes = getArrayAttribute("objectClass");
			return (classes.length >= 2 && classes[1].compareTo("container") == 0);
		} catch (ADException e) {
			return false;
		}
	}

	/**
	 * Same test on a class list already in hand, so an entry can be checked before a Group is
	 * built; fewer than two values gives false.
	 */
	public static boolean isDnCorrect(String[] classes) {
		return (classes.length >= 2 && classes[1].compareTo("container") == 0);
	}

	/**
	 * Every call throws an unchecked exception, so callers catching only ADException do not see it
	 * there.
	 */
	public void rename(String newRDN) throws ADException {
		throw new RuntimeException("Not supported operation.");
	}

	@Override
	public void destroy(boolean deleteChildren) throws ADException {
		// deletion is a no-op for this container
	}
}
