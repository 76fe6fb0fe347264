package ch.dunes.ad.object;

import ch.dunes.ad.ADException;
import ch.dunes.ad.object.interfaces.IADBase;
import ch.dunes.ad.object.interfaces.IContainer;
import ch.dunes.common.MSException;
import ch.dunes.common.object.interfaces.IBase;
import ch.dunes.common.object.interfaces.ICredentials;
import ch.dunes.common.plugin.MSPluginFactory;
import ch.dunes.common.tools.MSConnectionHelper;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;

import com.vmware.o11n.plugin.ad.configuration.ServerConfiguration;
import com.vmware.o11n.plugin.ad.util.FqId;
import com.vmware.o11n.plugin.ad.util.IdUtil;
import com.vmware.o11n.plugin.ad.util.LdapUtil;

import java.util.Collections;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

/**
 * Domain is the root of one directory connection. It exposes the LDAP base as an OU and, if
 * configured, its sub-domains, and resolves objects by id across both.
 */
public class Domain extends Container implements IContainer {

	public static final String FINDER_TYPE = "ActiveDirectory";

	/**
	 * Starts as an empty list, not null, so callers get an empty result when sub-domains are not
	 * auto-connected or fail to load.
	 */
	private List<Domain> subDomains = Collections.emptyList();
	private ServerConfiguration config;
	/**
	 * Stays null when there is no context or the base lookup fails. Other relations are delegated
	 * to it.
	 */
	private OU baseOU;

	public Domain(ICredentials credentials, FqId fqId, ServerConfiguration config,
			DirContext ctx, Attributes attrib, IADBase parent,
			IPluginNotificationHandler notificationHandler,
			MSPluginFactory factory) throws NamingException {
		super(credentials, fqId, ctx, attrib, parent, notificationHandler,
				factory);
		// Must be assigned before initBaseOU and the auto-connect check, because both read config.
		this.config = config;
		initBaseOU();
		if (config.isSubDomainAutoConnect()) {
			initSubDomains();
		}
	}

	/**
	 * Resolves the configured LDAP base relative to this context's namespace and wraps it as a
	 * parentless OU. Failures are logged, leave baseOU unset and close the looked-up context.
	 */
	private void initBaseOU() {
		if (getContext() != null) {
			LdapContext context = null;
			try {
				LdapName base = LdapUtil.convertToRDN(config.getLdapBase(),
						getContext().getNameInNamespace());
				context = (LdapContext) getContext().lookup(base);
				Attributes attribs = context.getAttributes("");

				baseOU = new OU(credentials, getFqId().createEntryId(
						OU.class.getSimpleName(), IdUtil.getDN(attribs)),
						context, attribs, null, notificationHandler, factory);
			} catch (AuthenticationException e) {
				log.error(MSPluginFactory.localErrorMessage
						.getResourceString("NO_RIGHTS_TO_CONNECT_TO_AD"), e);
			} catch (NamingException e) {
				log.error(MSPluginFactory.localErrorMessage
						.getResourceString("LDAP_SERVER_NOT_RESPONDING"), e);
			}
			// A looked-up context that no base OU took is closed.
			if (baseOU == null && context != null) {
				try {
					context.close();
				} catch (NamingException e) {
					/* do nothing... */
				}
			}
		}
	}

	/**
	 * Replaces the empty default only on success. An ADException is logged and the list stays
	 * empty.
	 */
	private void initSubDomains() {
		if (getContext() != null) {
			try {
				subDomains = MSConnectionHelper.createAllSubDomains(
						credentials, config, this, notificationHandler, factory);
			} catch (ADException e) {
				log.error(e);
			}
		}
	}

	/**
	 * Tries this domain first, then each sub-domain in order, recursively, and returns the first
	 * non-null match. A RuntimeException is logged and yields null. An MSException from a
	 * sub-domain propagates.
	 */
	public IBase getById(String typeName, FqId id) throws MSException {
		try {
			IBase toReturn = ADObjectFactory.createFromDistinguishedName(
					id.getType(), id.getEntryDn(), credentials,
					this, notificationHandler, factory);

			if (toReturn != null) {
				return toReturn;
			}

			if (getSubDomains() != null) {
				for (Domain domain : getSubDomains()) {
					toReturn = domain.getById(typeName, id);
					if (toReturn != null) {
						return toReturn;
					}
				}
			}

			return toReturn;
		} catch (RuntimeException e) {
			log.error("Error when trying to get object of type " + typeName
					+ ". Error: " + e.getMessage(), e);
		}
		return null;
	}

	@Override
	public List<? extends IBase> findRelation(String relationName) {
		// Only "SubDomain" is answered here. Every other relation name goes to the base OU, and is
		// empty without one.
		if (relationName.equals("SubDomain")) {
			return getSubDomains();
		} else {
			return baseOU == null ? Collections.<IBase>emptyList() : baseOU.findRelation(relationName);
		}
	}

	@Override
	public void invalidate() {
		// Every relation but "SubDomain" is answered from the base OU, so its children go too.
		super.invalidate();
		if (baseOU != null) {
			baseOU.invalidate();
		}
	}

	public String getFinderType() {
		return FINDER_TYPE;
	}

	public boolean isDnCorrect() {
		try {
			String[] classes = getArrayAttribute("objectClass");
			// Compares the second objectClass value exactly and case-sensitively. Fewer than two
			// values means false.
			return (classes.length >= 2 && classes[1].compareTo("domain") == 0);
		} catch (ADException e) {
			return false;
		}
	}

	/**
	 * Same rule as the instance check, for class lists that have already been read.
	 */
	public static boolean isDnCorrect(String[] classes) {
		return (classes.length >= 2 && classes[1].compareTo("domain") == 0);
	}

	/**
	 * Closes the base OU's context, the sub-domains and this context. A failed close is logged
	 * without the exception and is not rethrown.
	 */
	public void close() {
		if (baseOU != null) {
			baseOU.remove();
		}
		for (Domain subDomain : subDomains) {
			subDomain.close();
		}
		try {
			if (getContext() != null) {
				getContext().close();
			}
		} catch (NamingException e) {
			log.error("Error while closing LdapContext.");
		}
	}

	public List<Domain> getSubDomains() {
		return subDomains;
	}

}
