package ch.dunes.common.plugin;

import ch.dunes.vso.sdk.IServiceRegistry;
import ch.dunes.vso.sdk.IServiceRegistryAdaptor;
import ch.dunes.vso.sdk.api.IPluginAdaptor;
import ch.dunes.vso.sdk.api.IPluginEventPublisher;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;
import ch.dunes.vso.sdk.api.IPluginPublisher;
import ch.dunes.vso.sdk.api.PluginLicense;
import ch.dunes.vso.sdk.api.PluginLicenseException;
import ch.dunes.vso.sdk.api.PluginWatcher;

import com.vmware.o11n.plugin.ad.configuration.ActiveDirectoryConfigurationManagerImpl;
import com.vmware.o11n.plugin.ad.configuration.HostConfigurationPersister;
import com.vmware.o11n.plugin.ad.configuration.IActiveDirectoryConfigurationListener;
import com.vmware.o11n.plugin.ad.configuration.ServerConfiguration;

import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;

/**
 * The service registry adaptor used by the SDK to create the plugin factory.
 * {@link #setServiceRegistry(IServiceRegistry)} wires up the configuration manager, and
 * {@link #createPluginFactory(String, String, String, IPluginNotificationHandler)} creates one factory per session.
 */
public class MSPluginAdaptor implements IPluginAdaptor, IActiveDirectoryConfigurationListener,
		IServiceRegistryAdaptor {

	protected static Logger log = Logger.getLogger(MSPluginAdaptor.class);
	private String pluginName = "Unknonwn";
	/**
	 * Static, so all adaptor instances and the configuration callbacks below share one factory per
	 * session id. The callbacks may iterate it while sessions open or close.
	 */
	private static ConcurrentHashMap<String, MSPluginFactory> FACTORIES_PER_SESSION = new ConcurrentHashMap<String, MSPluginFactory>();
	private HostConfigurationPersister persister = new HostConfigurationPersister();
	private ActiveDirectoryConfigurationManagerImpl cfgManager = ActiveDirectoryConfigurationManagerImpl.Instance;

	/**
	 * Returns the plugin factory of the given session, creating it if needed
	 * 
	 * @param sessionID
	 *            The session id
	 * @param username
	 *            The user name used for the client login
	 * @param password
	 *            The password
	 * @param notificationHandler
	 *            The notification publisher used to inform the client
	 * @return The plugin factory, or null if it could not be created
	 */
	public IPluginFactory createPluginFactory(String sessionID, String username, String password,
			IPluginNotificationHandler notificationHandler) throws SecurityException, LoginException,
			PluginLicenseException {

		IPluginFactory rv = null;
		// A session that already has a factory gets that same instance back; the credentials and
		// handler passed now are not used.
		if (FACTORIES_PER_SESSION.containsKey(sessionID)) {
			return FACTORIES_PER_SESSION.get(sessionID);
		} else {
			try {
				MSPluginFactory factory = new MSPluginFactory(username, password,
						this.pluginName, sessionID, notificationHandler);
				// Must come before init, which reads the server configurations from the manager.
				factory.setConfigurationManager(cfgManager);
				factory.init();
				// Only a factory whose init completed is stored; on any exception the error is
				// logged and null returned, so a later call for the session builds a new one.
				FACTORIES_PER_SESSION.put(sessionID, factory);
				rv = factory;
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return rv;
	}

	/**
	 * Destroys the given factory instance and forgets its session.
	 * @param plugin
	 */
	public void uninstallPluginFactory(IPluginFactory plugin) {
		// Exact class match, so subclasses of MSPluginFactory are ignored. The factory destroyed
		// is the one stored for that session id.
		if (plugin.getClass().equals(MSPluginFactory.class)) {
			MSPluginFactory msPluginFactory = (MSPluginFactory) plugin;
			String sessionId = msPluginFactory.getSessionId();
			if (FACTORIES_PER_SESSION.containsKey(sessionId)) {
				MSPluginFactory pluginFactory = FACTORIES_PER_SESSION.get(sessionId);
				pluginFactory.destroy();
				FACTORIES_PER_SESSION.remove(sessionId);
			}
		}
	}

	public void registerEventPublisher(String type, String id, IPluginEventPublisher publisher) {
	}

	public void unregisterEventPublisher(String type, String id, IPluginEventPublisher publisher) {
	}

	public void installLicenses(PluginLicense[] licenses) throws PluginLicenseException {
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	public void addWatcher(PluginWatcher watcher) {
	}

	public void removeWatcher(String id) {
	}

	public void setPluginPublisher(IPluginPublisher pluginPublisher) {
	}

	public void setServiceRegistry(IServiceRegistry serviceRegistry) {

		// Order matters: the persister needs the registry before the manager migrates old
		// configuration and reloads through it, and the listener is registered only after the
		// configuration is loaded.
		persister.setRegistry(serviceRegistry);
		cfgManager.setPersister(persister);
		cfgManager.migrateConfigurationV1();
		cfgManager.reload();
		cfgManager.setListener(this);

	}

	public void onConfigurationCreated(ServerConfiguration newCfg) {
		// Each session's factory builds its own host, since hosts use that session's login unless
		// the configuration uses a shared account.
		for (MSPluginFactory factory : FACTORIES_PER_SESSION.values()) {
			log.debug("Reset Active Directory Host configuration for session " + factory.getSessionId());
			factory.createHost(newCfg);
		}
	}

	public void onConfigurationChanged(ServerConfiguration newCfg) {
		for (MSPluginFactory factory : FACTORIES_PER_SESSION.values()) {
			log.debug("Reset Active Directory Host configuration for session " + factory.getSessionId());
			factory.updateHost(newCfg);
		}
	}

	public void onConfigurationDeleted(String cfgId) {
		for (MSPluginFactory factory : FACTORIES_PER_SESSION.values()) {
			log.debug("Reset Active Directory Host configuration for session " + factory.getSessionId());
			factory.deleteHost(cfgId);
		}
	}
}
