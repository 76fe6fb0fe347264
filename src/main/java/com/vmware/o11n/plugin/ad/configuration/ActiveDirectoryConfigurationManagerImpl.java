/*
 * Keeps an in-memory cache of Active Directory server configurations and plugin options, mirrored
 * from the store reached through HostConfigurationPersister, and shared through the single
 * Instance. Every write goes to the persister first and then calls reload. reload compares the
 * persister's version string with the one recorded at the last successful load and, when they
 * differ, rereads plugin options and all server configurations. Reading the server list diffs it
 * against the cache and tells the optional listener which ids were created, changed or deleted.
 * Public methods synchronize on the instance, and the persister must be set before any other call.
 */
package com.vmware.o11n.plugin.ad.configuration;

import com.vmware.o11n.plugin.ad.configuration.v1.V1ServerConfigurationAdapter;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class ActiveDirectoryConfigurationManagerImpl implements ActiveDirectoryConfigurationManager {

    protected final static Logger log = Logger.getLogger(ActiveDirectoryConfigurationManagerImpl.class);
    /**
     * Single shared instance; the private constructor keeps any other from being made.
     */
    public final static ActiveDirectoryConfigurationManagerImpl Instance = new ActiveDirectoryConfigurationManagerImpl();

    private IActiveDirectoryConfigurationListener listener;
    private HostConfigurationPersister persister;
    private PluginOptions pluginOptions;

    /**
     * Cache keyed by configuration id, brought in line with the store by
     * loadEndpointConfiguration.
     */
    private Map<String, ServerConfiguration> hostConfigs = new HashMap<String, ServerConfiguration>();
    /**
     * Persister version seen at the last successful load; it is null until then, which forces the
     * first reload to load.
     */
    private String version;

    private ActiveDirectoryConfigurationManagerImpl() {
    }

    @Override
    public synchronized ServerConfiguration getConfiguration() {
	// The default id comes from the loaded plugin options, so this needs load to have run first;
	// with no default id set it returns null without touching the map.
	return (getDefaultConfigurationId() != null ? hostConfigs.get(getDefaultConfigurationId()) : null);
    }

    @Override
    public synchronized ServerConfiguration getConfiguration(String cfgId) {
	if (cfgId == null) {
	    return getConfiguration();
	}
	return hostConfigs.get(cfgId);
    }

    @Override
    public synchronized Collection<ServerConfiguration> getConfigurations() {
	// Returns the HashMap's values view, which is backed by the cache and so reflects later
	// reloads.
	return hostConfigs.values();
    }

    /**
     * Save or update configuration.
     */
    @Override
    public synchronized String saveConfiguration(ServerConfiguration newConfiguration) {
	try {
	    String cfgId;
	    // A null id means a new configuration: create assigns the id and stores it on the object;
	    // otherwise the stored entry with that id is overwritten.
	    if (newConfiguration.getId() == null) {
		cfgId = persister.create(newConfiguration);
	    } else {
		cfgId = persister.update(newConfiguration.getId(), newConfiguration);
	    }
	    // Refreshes the cache so the saved entry and its listener events appear before returning.
	    reload();
	    return cfgId;
	} catch (IOException e) {
	    throw new RuntimeException("Active directory configuration can not be saved.", e);
	}
    }

    @Override
    public synchronized String saveDefaultConfiguration(ServerConfiguration newConfiguration) {
	String defaultCfgId = null;
	try {
	    // Updates the current default in place under its own id; only when no default exists is a
	    // new entry created and recorded as default in the plugin options.
	    ServerConfiguration defCfg = getConfiguration();
	    if (defCfg != null) {
		defaultCfgId = defCfg.getId();
		persister.update(defaultCfgId, newConfiguration);
	    } else {
		defaultCfgId = persister.create(newConfiguration);
		PluginOptions.PluginOptionsBuilder pob = new PluginOptions.PluginOptionsBuilder(pluginOptions)
			.defaultServerId(defaultCfgId);
		// savePluginOptions persists and reloads itself; the reload below then finds the version
		// unchanged unless the store moved again.
		savePluginOptions(pob.build());
	    }
	    reload();
	    return defaultCfgId;
	} catch (IOException e) {
	    throw new RuntimeException("Active directory configuration can not be updated. Id "
		    + newConfiguration.getId() + ".", e);
	}
    }

    @Override
    public synchronized void deleteConfiguration(String cfgId) {
	if (cfgId == null) {
	    throw new IllegalArgumentException("Invalid configuration id. Provided configuration id can not be null.");
	}

	try {
	    // Deleted from the store first; the cache entry removal and listener event follow only if
	    // that succeeds, and the later reload then finds no such id left to report.
	    persister.delete(cfgId);
	    hostConfigs.remove(cfgId);
	    sendConfigurationDeleted(cfgId);

	} catch (IOException e) {
	    throw new RuntimeException("Could not delete Active directory configuration with id " + cfgId, e);
	}

	reload();
    }

    /**
     * See the interface description {@link ActiveDirectoryConfigurationManager#reload()}
     */
    @Override
    public synchronized void reload() {
	String currentVersion = persister.getVersion();
	// Skips rereading when nothing changed, e.g. recorded "7" and store "7"; a store version of
	// "8", or no recorded version, leads to a load.
	if (!needReload(currentVersion)) {
	    return;
	}
	load();
    }

    /**
     * Load of plugin configuration. 
     * 
     * @see ActiveDirectoryConfigurationManager#reload()
     * @see ActiveDirectoryConfigurationManagerImpl#reload()
     */
    public synchronized void load() {
	try {
	    // The version is read before loading and recorded only after both loads succeed, so an
	    // IOException keeps the old version and the next reload tries again.
	    String currentVersion = persister.getVersion();
	    loadPluginOptions();
	    loadEndpointConfiguration();
	    version = currentVersion;

	} catch (IOException e) {
	    log.error("Active directory configuration can not be reloaded.", e);
	}
    }

    public void loadEndpointConfiguration() throws IOException {
	Collection<ServerConfiguration> configs = persister.findAll();
	// Starts with every cached id; each id found in the store is taken out, so what remains was
	// deleted from the store. Example: cache {a, b}, store {b, c} gives c created, b changed only
	// if not equal to the cached copy, a deleted.
	Set<String> deletedIds = new TreeSet<String>();
	deletedIds.addAll(hostConfigs.keySet());
	for (ServerConfiguration cfg : configs) {
	    ServerConfiguration cached = hostConfigs.get(cfg.getId());

	    if (cached == null) {
		hostConfigs.put(cfg.getId(), cfg);
		sendConfigurationCreated(cfg);

	    } else if (!cfg.equals(cached)) {
		hostConfigs.put(cfg.getId(), cfg);

		sendConfigurationChanged(cfg);
	    }
	    deletedIds.remove(cfg.getId());
	}

	for (String deletedId : deletedIds) {
	    hostConfigs.remove(deletedId);
	    sendConfigurationDeleted(deletedId);
	}
    }

    private void loadPluginOptions() throws IOException {
	pluginOptions = persister.loadPluginOptions();
	if (pluginOptions == null) {
	    // No options entry stored yet, so the shared defaults apply.
	    pluginOptions = PluginOptions.DEFAULT_OPTIONS;
	}
    }

    /**
     * See the interface description {@link ActiveDirectoryConfigurationManager#reset()} 
     */
    @Deprecated
    @Override
    public synchronized void reset() {
	ServerConfiguration cfg = getConfiguration();
	if (cfg != null) {
	    try {
		persister.delete(cfg.getId());
		reload();
	    } catch (IOException e) {
		log.error("Could not delete Active directory configuration with id " + cfg.getId(), e);
	    }
	}
    }

    /**
     * Migrate configuration of Active Directory from the previous version.
     * 
     * @see ActiveDirectoryConfigurationManager#migrateConfigurationV1()
     */
    @Override
    public synchronized void migrateConfigurationV1() {
	V1ServerConfigurationAdapter ca = new V1ServerConfigurationAdapter();
	// Saves the migrated configuration through saveConfiguration, then removes the old-format data
	// only when migration produced a configuration.
	if (ca.existsConfigurationV1()) {
	    log.info("Found configuration of Active Directory plugin that need to be migrated.");
	    ServerConfiguration v1Cfg = ca.migrateConfigurationV1();
	    if (v1Cfg != null) {
		saveConfiguration(v1Cfg);
		V1ServerConfigurationAdapter.removeV1Configuration(true);
	    }
	} else {
	    log.info("There is no configuratoin of Active Directory plugin that need to be migrated.");
	}
    }

    public synchronized void setListener(IActiveDirectoryConfigurationListener listener) {
	this.listener = listener;
    }

    public synchronized HostConfigurationPersister getPersister() {
	return persister;
    }

    public synchronized void setPersister(HostConfigurationPersister hostCfgPersister) {
	this.persister = hostCfgPersister;
    }

    /**
     * Retrieval of Plugin options.
     * 
     * @see ActiveDirectoryConfigurationManager#getPluginOptions() 
     */
    @Override
    public synchronized PluginOptions getPluginOptions() {
	return pluginOptions;
    }

    /**
     * Saving of plugin options.
     * 
     * @see ActiveDirectoryConfigurationManager#savePluginOptions(PluginOptions) 
     */
    @Override
    public synchronized void savePluginOptions(PluginOptions opt) {
	if (opt == null) {
	    throw new IllegalArgumentException("PluginOptions must be provided.");
	}
	try {
	    persister.savePluginOptions(opt);
	    reload();
	} catch (IOException e) {
	    throw new RuntimeException("Active directory plugin options can not be saved.", e);
	}
    }

    /**
     * A null currentVersion, as the persister returns when it cannot read one, differs from any
     * recorded version and so also triggers a load.
     */
    private boolean needReload(String currentVersion) {
	if (version == null) {
	    return true;
	}

	// if version is not same resource has changed and needs to be reloaded
	if (!version.equals(currentVersion)) {
	    return true;
	}

	return false;
    }

    /**
     * Listener failures are logged and swallowed so one failing callback does not stop the load
     * loop or the save that caused it.
     */
    private void sendConfigurationCreated(ServerConfiguration newCfg) {
	if (this.listener != null) {
	    try {
		this.listener.onConfigurationCreated(newCfg);
	    } catch (Exception e) {
		log.error(e);
	    }
	}
    }

    private void sendConfigurationDeleted(String cfgId) {
	if (this.listener != null) {
	    try {
		this.listener.onConfigurationDeleted(cfgId);
	    } catch (Exception e) {
		log.error(e);
	    }
	}
    }

    private void sendConfigurationChanged(ServerConfiguration newCfg) {
	if (this.listener != null) {
	    try {
		this.listener.onConfigurationChanged(newCfg);
	    } catch (Exception e) {
		log.error(e);
	    }
	}
    }

    public synchronized String getDefaultConfigurationId() {
	return pluginOptions.getDefaultAdServerId();
    }
}
