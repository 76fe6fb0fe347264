/*
 * Base for directory items that hold no child items: getById resolves a lookup only to the item
 * itself, and the only relation served is "Attribute", which lists the item's attributes as
 * ADAttribute nodes.
 */
package ch.dunes.ad.object;

import ch.dunes.ad.object.interfaces.IADBase;
import ch.dunes.common.MSException;
import ch.dunes.common.object.interfaces.IBase;
import ch.dunes.common.object.interfaces.ICredentials;
import ch.dunes.common.plugin.MSPluginFactory;
import ch.dunes.vso.sdk.api.HasChildrenResult;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;

import com.vmware.o11n.plugin.ad.util.FqId;

import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public abstract class ADLeafElement extends ADBase {

	public ADLeafElement(ICredentials credentials, FqId fqId, DirContext ctx, Attributes attrib, IADBase parent,
			IPluginNotificationHandler notificationHandler, MSPluginFactory factory) throws NamingException {

		super(credentials, fqId, ctx, attrib, parent, notificationHandler, factory);
	}
	
	@Override
	public IBase getById(String typeName, FqId fqId) throws MSException {
		// An entry id must carry this item's own DN; other ids go straight to the DN and type
		// checks.
		if (fqId.isEntryId()) {
			// an entry id with another DN than mine yields no result
			if (!getId().equals(fqId.getEntryDn()))
				return null;
		}

		// ADBase.isDnCorrect returns false, so a subclass that does not override it never matches
		// here.
		if (!isDnCorrect())
			return null;

		// check that the requested type is my own type
		if (!(getFinderType().compareToIgnoreCase(typeName) == 0))
			return null;

		return this;
	}

	@Override
	public HasChildrenResult hasChildrenInRelation(String relationName) {
		return HasChildrenResult.Unknown;
	}

	@Override
	public List<? extends IBase> findRelation(String relationName) {
		// The match is case-sensitive; any other relation name yields null.
		if (relationName.equals("Attribute")) {
			return getAllAttributes();
		}

		return null;
	}
}
