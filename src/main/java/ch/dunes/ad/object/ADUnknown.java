/*
 * Fallback for directory entries of no specific kind: a leaf element whose DN check always passes,
 * so any entry can be wrapped by it.
 */
package ch.dunes.ad.object;

import ch.dunes.ad.object.interfaces.IADBase;
import ch.dunes.ad.object.interfaces.IADUnknown;
import ch.dunes.common.object.interfaces.ICredentials;
import ch.dunes.common.plugin.MSPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;

import com.vmware.o11n.plugin.ad.util.FqId;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public class ADUnknown extends ADLeafElement implements IADUnknown {
	
	public ADUnknown(ICredentials credentials, FqId fqId, DirContext ctx, Attributes attrib, IADBase parent,
			IPluginNotificationHandler notificationHandler, MSPluginFactory factory) throws NamingException {
		super(credentials, fqId, ctx, attrib, parent, notificationHandler, factory);
	}

	/**
	 * Accepts every entry regardless of its objectClass, unlike Computer, which checks the
	 * classes.
	 */
	@Override
	public boolean isDnCorrect() {
		return true;
	}
}
