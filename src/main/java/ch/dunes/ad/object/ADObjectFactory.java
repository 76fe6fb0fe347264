package ch.dunes.ad.object;

import ch.dunes.ad.object.interfaces.IADBase;
import ch.dunes.common.object.interfaces.ICredentials;
import ch.dunes.common.plugin.MSPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;

import com.vmware.o11n.plugin.ad.util.FqId;
import com.vmware.o11n.plugin.ad.util.IdUtil;
import com.vmware.o11n.plugin.ad.util.LdapUtil;

import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapName;

import org.apache.log4j.Logger;

/**
 * Factory used to create Active Directory objects from variable object types.
 */
public class ADObjectFactory {
	protected final static Logger log = Logger.getLogger(ADObjectFactory.class);
	
	/**
	 * Total attempts, not extra retries; only communication failures lead to another attempt.
	 */
	private final static int MAX_ATTEMPTS = 2;

	/**
	 * This function resolves the DN relative to the context of the base element
	 * and creates the matching object
	 * 
	 * @param typeName expected object category type
	 * @param dn active directory unique id
	 * @param credentials active directory credentials
	 * @param base Active Directory element whose context is used for the lookup
	 * @param notificationHandler currently used notification handler
	 * @param factory Active Directory plugin factory
	 * 
	 * @return the created IADBase, or null
	 */
	public static IADBase createFromDistinguishedName(final String typeName, final String dn, ICredentials credentials, IADBase base,
			IPluginNotificationHandler notificationHandler, MSPluginFactory factory) {

		DirContext ctx;
		LdapName entryRDN;
		DirContext newCtx = null;
		Attributes attribs;
		String[] objClass;
		FqId entryID;

		int retry = 0;
		while (retry < MAX_ATTEMPTS) {
			try {
				ctx = base.getContext();
				log.debug("Creating from DN " + typeName + " " + dn);

				// The DN must lie under the base element's context, since it is resolved relative
				// to that context's namespace.
				entryRDN = LdapUtil.convertToRDN(dn, ctx.getNameInNamespace());
				newCtx = (DirContext) ctx.lookup(entryRDN);
				attribs = newCtx.getAttributes("");

				objClass = getArrayAttributeFrom(attribs, "objectClass");

				entryID = base.getFqId().createEntryId(typeName, IdUtil.getDN(attribs));

				// Returns null when the entry's object classes do not match the requested type.
				if (typeName.equals(User.class.getSimpleName())) {
					if (User.isDnCorrect(objClass))
						return new User(credentials, entryID, newCtx, attribs, null, notificationHandler, factory);
				} else if (typeName.equals(UserGroup.class.getSimpleName())) {
					if (UserGroup.isDnCorrect(objClass))
						return new UserGroup(credentials, entryID, newCtx, attribs, null, notificationHandler, factory);
				} else if (typeName.equals(Group.class.getSimpleName())) {
					if (Group.isDnCorrect(objClass))
						return new Group(credentials, entryID, newCtx, attribs, null, notificationHandler, factory);
				} else if (typeName.equals(OU.class.getSimpleName())) {
					if (OU.isDnCorrect(objClass))
						return new OU(credentials, entryID, newCtx, attribs, null, notificationHandler, factory);
				} else {
					if (Computer.isDnCorrect(objClass))
						return new Computer(credentials, entryID, newCtx, attribs, null, notificationHandler, factory);
				}
				break;
			} catch (NamingException e) {
				log.error(MSPluginFactory.localErrorMessage.getResourceString("CREATE_OBJECT_FROM_ID") + " " + typeName + "  " + dn, e);

				if (e instanceof CommunicationException) {
					log.warn("Retry connection to AD server");
					// Reconnects the base context so that the next attempt gets a live context.
					base.refresh();
					retry++;
					continue;
				}
				// Any other naming failure ends the loop at once and null is returned.
				break;
			}
		}

		// No object took the looked-up context, so it is closed here.
		if (newCtx != null) {
			try {
				newCtx.close();
			} catch (NamingException e) {
				/* do nothing... */
			}
		}
		return null;
	}

	private static String[] getArrayAttributeFrom(Attributes attributes, String attribName) {
		try {
			if (attributes.get(attribName) == null) {
				return new String[0];
			} else {

				NamingEnumeration<?> ne = attributes.get(attribName).getAll();
				Vector<String> v = new Vector<String>();
				while (ne.hasMoreElements()) {
					v.add((String) ne.nextElement());
				}
				return v.toArray(new String[v.size()]);
			}
		} catch (NamingException e) {
			// A read failure looks like an entry with no object classes, so none of the type
			// checks pass.
			return new String[0];
		}
	}
}
