/*
 * Per-session factory that keeps a HostRepository with one AdHost for each server configuration
 * and answers the client's find, findAll and findRelation calls. Incoming ids are parsed into
 * FqId, and the call is routed by type name. "AdHost" goes to the repository, "ActiveDirectory" to
 * a domain found by depth-first search from a host's root domain, and other types to the host's
 * getById. setConfigurationManager must come before init, because building hosts, resolving the
 * default host and parsing ids all read it. createHost, updateHost and deleteHost rebuild or drop
 * single hosts as configurations change and notify the client.
 */
package ch.dunes.common.plugin;

import ch.dunes.ad.object.ADObjectFactory;
import ch.dunes.ad.object.Domain;
import ch.dunes.common.MSException;
import ch.dunes.common.object.Credentials;
import ch.dunes.common.object.interfaces.IBase;
import ch.dunes.common.object.interfaces.ICredentials;
import ch.dunes.util.Localizator;
import ch.dunes.vso.sdk.api.HasChildrenResult;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;
import ch.dunes.vso.sdk.api.PluginExecutionException;
import ch.dunes.vso.sdk.api.QueryResult;
import ch.dunes.vso.sdk.api.query.IQuerySupport;
import ch.dunes.vso.sdk.api.query.QuerySpec;

import com.vmware.o11n.plugin.ad.configuration.ActiveDirectoryConfigurationManagerImpl;
import com.vmware.o11n.plugin.ad.configuration.PluginOptions;
import com.vmware.o11n.plugin.ad.configuration.ServerConfiguration;
import com.vmware.o11n.plugin.ad.model.AdHost;
import com.vmware.o11n.plugin.ad.model.HostRepository;
import com.vmware.o11n.plugin.ad.util.FqId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The plugin factory delivers all the appropriate objects to the client via it's given options.
 * <p/>
 * Every session in the client has an individual instance of the factory delivered during the login and closed if the session is closed.
 */
public class MSPluginFactory implements IPluginFactory, IQuerySupport {

	protected static final Logger log = Logger.getLogger(MSPluginFactory.class);
	public static final Localizator localErrorMessage = new Localizator(
			MSPluginFactory.class.getClassLoader(), "ch/dunes/common/plugin/ErrorMessages");
	protected final String sessionId;
	protected final IPluginNotificationHandler notificationHandler;
	protected final String pluginName;
	/**
	 * The session's login, used for every host whose configuration does not ask for a shared
	 * session.
	 */
	private final String username;
	private final String password;

	private ADObjectFactory objectFactory = new ADObjectFactory();
	private HostRepository hosts = new HostRepository();
	private ActiveDirectoryConfigurationManagerImpl configurationManager;

	public MSPluginFactory(String username, String password, String pluginName, String sessionId,
			IPluginNotificationHandler notificationHandler) {
		if (log.isDebugEnabled())
			log.debug("Create MSPluginFactory for username [" + username + "], sessionId ["
					+ sessionId + "]");
		this.pluginName = pluginName;
		this.sessionId = sessionId;
		this.notificationHandler = notificationHandler;
		this.username = username;
		this.password = password;
	}

	public void init() {
		initHosts();
	}

	private void initHosts() {
		// Builds one AdHost per stored configuration; a configuration manager that was never set
		// makes this throw NullPointerException.
		Collection<ServerConfiguration> cfgs = this.configurationManager.getConfigurations();
		for (ServerConfiguration cfg : cfgs) {
			AdHost adHost = initAdHostConnection(cfg);
			hosts.add(adHost);
		}
	}

	/**
	 * Returns null for a null configuration. With a shared session the configuration's shared user
	 * and password are used, otherwise the session's own login.
	 */
	public ICredentials getADCredentials(ServerConfiguration pluginConfiguration) {
		if (pluginConfiguration == null)
			return null;
		ICredentials credentials;
		if (pluginConfiguration.getUseSharedSession() == false) {
			credentials = new Credentials(this.username, this.password);
		} else {
			credentials = new Credentials(pluginConfiguration.getSharedUserName(),
					pluginConfiguration.getSharedUserPassword());
		}
		return credentials;
	}

	public ADObjectFactory getADObjectFactory() {
		return this.objectFactory;
	}

	/**
	 * These shorter overloads pass a null QuerySpec; for findAll that selects the size-limited
	 * search path.
	 */
	public List findRelation(String typeName, String pId, String relationName) {
		return findRelation(typeName, pId, relationName, null);
	}

	public Object find(String typeName, String pId) {
		return find(typeName, pId, null);
	}

	public HasChildrenResult hasChildrenInRelation(String typeName, String pId, String relationName) {
		return hasChildrenInRelation(typeName, pId, relationName, null);
	}

	public QueryResult findAll(String typeName, String filter) {
		return findAll(typeName, filter, null);
	}

	public List<Object> findAllObjects(String typeName, String searchCriteria, boolean exact, AdHost adServer) {
		AdHost host;
		// A null server means the default host, and findDefaultHost throws rather than returning
		// null when none is set.
		if (adServer == null) {
			host = findDefaultHost();
		} else {
			host = adServer;
		}
		if (host != null) {
			// The per-server limit is handed to every domain search, the root and each subdomain
			// alike.
			return findAllObjects(host.getActiveDirectory(), typeName, searchCriteria, exact, configurationManager.getPluginOptions().getSearchSizeLimitPerServer());
		}
		return null;
	}

	public void executePluginCommand(String cmd) throws PluginExecutionException {
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Each host is invalidated and dropped, then all hosts are rebuilt from the current
	 * configurations, and one invalidate with null type and id is sent for the whole tree.
	 */
	public void invalidateAll() {
		for (AdHost host : hosts.findAllHosts()) {
			host.invalidate();
			hosts.remove(host.getHostConfiguration().getId());
		}
		initHosts();
		this.notificationHandler.notifyElementInvalidate(null, null);
	}

	/**
	 * Ids that find cannot resolve are ignored.
	 */
	public void invalidate(String typeName, String id) {
		IBase obj = (IBase) find(typeName, id);
		if (obj != null)
			obj.invalidate();
	}

	/**
	 * Looks up the host whose configuration id is the manager's default configuration id.
	 */
	public AdHost findDefaultHost() {
		AdHost host = this.hosts.findHost(configurationManager.getDefaultConfigurationId());
		if (host == null)
			throw new IllegalStateException("Default Active Directory server not set.");
		return host;
	}

	/**
	 * Closes every host's context and removes its root directory object, but leaves the hosts in
	 * the repository.
	 */
	public void destroy() {
		for (AdHost host : hosts.findAllHosts()) {
			if (host.getActiveDirectory() != null)
				host.getActiveDirectory().remove();
			host.closeContext();
		}
	}

	/**
	 * The QuerySpec is not used by this lookup.
	 */
	public Object find(String typeName, String pId, QuerySpec qs) {

		try {
			if (log.isDebugEnabled())
				log.debug("Find item. TypeName: " + typeName);

			Object result = null;

			// The default configuration id is handed to FqId.valueOf along with the id string.
			FqId adid = FqId.valueOf(pId, configurationManager.getDefaultConfigurationId());

			if (typeName.equals("AdHost")) {
				result = hosts.findHost(adid.getConfigurationId());
			} else if (typeName.equals("ActiveDirectory")) {
				AdHost host = hosts.findHost(adid.getConfigurationId());
				// Returns directly, so a missing domain does not log the not-found warning below.
				return host == null ? null : findRootItem(host.getActiveDirectory(), adid.getEntryDn());
			} else {
				AdHost adHost = hosts.findHost(adid.getConfigurationId());
				// getById may throw MSException, which the catch below turns into a null result.
				result = adHost == null ? null : adHost.getById(adid.getType(), adid);
			}

			if (result == null) {
				log.warn("Object '" + pId + "' of type " + typeName + " not found");
			}

			return result;
		} catch (MSException e) {
			log.debug("MS Plugin Factory: Find(" + typeName + ", " + pId + ")");
			return null;
		}

	}

	public QueryResult findAll(String typeName, String searchCriteria, QuerySpec qs) {

		PluginOptions opt = configurationManager.getPluginOptions();

		List<Object> result = new ArrayList<Object>();

		// Without a QuerySpec the total limit is checked only between hosts. Example: total limit
		// 100, per-server limit 80 and two hosts; the first adds 80, which is under 100, so the
		// second still runs and the result can reach 160.
		if (qs == null) {

			if ("AdHost".equals(typeName)) {
				result.addAll(hosts.findAllHosts());
			} else {

				Iterator<AdHost> iter = hosts.findAllHosts().iterator();
				while (iter.hasNext() && result.size() < opt.getSearchSizeLimit()) {
					AdHost host = iter.next();
					result.addAll(findAllObjects(host.getActiveDirectory(), typeName, searchCriteria, false, opt.getSearchSizeLimitPerServer()));
				}

			}
			return new QueryResult(result, result.size());
		} else {
			for (AdHost host : hosts.findAllHosts()) {
				result.addAll(findAllObjects(host.getActiveDirectory(), typeName, qs));
			}
			// The total is exact only when the results do not fill a page. Example: with page size
			// 50, 30 results report 30, and 50 or more report -1.
			return new QueryResult(result, (result.size() < qs.getPaging().getSize()) ? result.size() : -1);
		}

	}

	/**
	 * Find al objects starting from the root and all subdomains
	 */
	private List<Object> findAllObjects(Domain domain, String typeName, QuerySpec qs) {
		// Searches this domain, then recurses into each subdomain, so the whole domain tree is
		// covered.
		List<Object> result = new ArrayList<Object>();
		if (domain != null) {

			result.addAll(domain.search(typeName, qs));

			// A null subdomain list is treated as having no subdomains.
			List<Domain> allSubDomains = domain.getSubDomains();
			if (allSubDomains != null)
				for (Domain subDomain : allSubDomains) {
					result.addAll(findAllObjects(subDomain, typeName, qs));
				}
		}
		return result;
	}

	/**
	 * Find al objects starting from the root and all subdomains
	 */
	private List<Object> findAllObjects(Domain domain, String typeName, String searchCriteria, boolean exact, Long limitPerDomain) {
		// Same walk as the QuerySpec overload; the per-domain limit bounds each domain's search
		// separately, not the combined list.
		List<Object> result = new ArrayList<Object>();
		if (domain != null) {

			result.addAll(domain.search(typeName, searchCriteria, exact, limitPerDomain));

			List<Domain> allSubDomains = domain.getSubDomains();
			if (allSubDomains != null)
				for (Domain subDomain : allSubDomains) {
					result.addAll(findAllObjects(subDomain, typeName, searchCriteria, exact, limitPerDomain));
				}
		}
		return result;
	}

	// ---Query supporting interface------------------------------------------------

	public HasChildrenResult hasChildrenInRelation(String typeName, String pId, String relationName, QuerySpec qs) {
		// Always answers Unknown, whatever the type, id or relation.
		return HasChildrenResult.Unknown;
	}

	public List<?> findRelation(String typeName, String pId, String relationName, QuerySpec qs) {
		List<?> result = null;
		long started = System.currentTimeMillis();

		if (log.isTraceEnabled())
			log.trace(" --findRelation parentType[" + typeName + "], parentId[" + pId + "], relationName["
					+ relationName + "]");

		// A missing type or id means the top level, so every host is listed.
		if (typeName == null || pId == null) {
			result = new ArrayList<AdHost>(hosts.findAllHosts());
		} else if (typeName.equals("AdHost")) {
			FqId parId = FqId.valueOf(pId, configurationManager.getDefaultConfigurationId());

			AdHost parent = hosts.findHost(parId.getConfigurationId());

			if (parent != null) {
				// The result stays null when no host matches the configuration id.
				result = parent.findRelation(relationName);
			}
		} else if (typeName.equals("ActiveDirectory")) {

			FqId parId = FqId.valueOf(pId, configurationManager.getDefaultConfigurationId());

			AdHost host = this.hosts.findHost(parId.getConfigurationId());
			Domain sd = host == null ? null : findRootItem(host.getActiveDirectory(), parId.getEntryDn());

			if (sd != null) {
				if ("SubDomain".equals(relationName)) {
					result = sd.findRelation(relationName);

				} else {
					result = sd.findRelation(relationName);
				}
			}
		} else {
			FqId parId = FqId.valueOf(pId, configurationManager.getDefaultConfigurationId());

			// A failed or empty lookup leaves parent null, so null is returned rather than an
			// empty list.
			IBase parent = null;
			AdHost adHost = hosts.findHost(parId.getConfigurationId());
			if (adHost != null) {
				try {
					parent = adHost.getById(parId.getType(), parId);
				} catch (MSException e) {
					log.debug("MS Plugin Factory: FindRelation(" + typeName + ", " + pId + ", "
							+ relationName + ")");
				}
			}

			if (parent != null) {
				result = parent.findRelation(relationName);
			}
		}

		// Logs the elapsed time in milliseconds since the call started.
		if (log.isTraceEnabled())
			log.trace(" --findRelation parentType[" + typeName + "], parentId[" + pId + "], relationName["
					+ relationName + "] completed [" + (System.currentTimeMillis() - started));

		return result;
	}

	/**
	 * Depth-first search through subdomains by id; null is returned when no domain matches or the
	 * root is null (its host could not connect).
	 */
	private Domain findRootItem(Domain root, String entryId) {
		// A null root, for example a host whose root directory is missing, matches nothing.
		if (root == null)
			return null;
		if (root.getId().equals(entryId)) {
			return root;
		} else {
			// recurse for subdomains
			Iterator<Domain> iterator = root.getSubDomains().iterator();
			// Each child is compared before its own subtree is searched, and the first match in
			// that order is returned.
			while (iterator.hasNext()) {
				Domain domain = iterator.next();
				if (domain.getId().equals(entryId)) {
					return domain;
				} else {
					Domain found = findRootItem(domain, entryId);
					if (found != null) {
						return found;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Credentials are chosen per configuration, and the host is marked default only when its
	 * configuration id equals the manager's default id.
	 */
	private AdHost initAdHostConnection(ServerConfiguration cfg) {
		log.trace("Initializing AD host connection. [" + cfg.getLdapUrl() + "]");

		ICredentials userCredentials = getADCredentials(cfg);
		AdHost adHost = new AdHost(userCredentials, notificationHandler, this, cfg);
		adHost.setDefault(cfg.getId().equals(configurationManager.getDefaultConfigurationId()));
		return adHost;

	}

	public void setConfigurationManager(ActiveDirectoryConfigurationManagerImpl configurationManager) {
		this.configurationManager = configurationManager;
	}

	public void updateHost(ServerConfiguration newCfg) {
		// The old host's context is closed before a newly built host is added for the same
		// configuration id.
		AdHost host = hosts.findHost(newCfg.getId());
		if (host != null) {
			host.closeContext();
		}
		hosts.add(initAdHostConnection(newCfg));
		// Only a replaced host with an FqId triggers an update notification, and it carries the
		// old host's id.
		if (host != null && host.getFqId() != null) {
			this.notificationHandler.notifyElementUpdated("AdHost", host.getFqId().toString());
		}
	}

	public void deleteHost(String cfgId) {
		FqId id = null;
		AdHost host = hosts.findHost(cfgId);
		if (host != null) {
			// The id is captured before closing so the client can be told which host was deleted.
			id = host.getFqId();
			host.closeContext();
		}
		// Runs even when no host was found; in that case no notification is sent.
		hosts.remove(cfgId);

		if (id != null) {
			this.notificationHandler.notifyElementDeleted("AdHost", id.toString());
		}
	}

	public void createHost(ServerConfiguration newCfg) {

		// An existing host with this configuration id has its context closed before the new one is
		// added.
		AdHost host = hosts.findHost(newCfg.getId());
		if (host != null) {
			host.closeContext();
		}

		AdHost live = initAdHostConnection(newCfg);
		hosts.add(live);
		if (live.getFqId() != null) {
			// A new host invalidates the whole tree, using null type and id, rather than updating
			// a single element.
			this.notificationHandler.notifyElementInvalidate(null, null);
		}
	}

	public PluginOptions getPluginOptions() {
		return configurationManager.getPluginOptions();
	}

	/**
	 * Returns the factory's own repository, so changes made through it affect this session's
	 * hosts.
	 */
	public HostRepository getHostRepository() {
		return hosts;
	}
}
