package com.vmware.o11n.plugin.ad.configuration;

import java.util.Collection;

/**
 * Interface of manager for access to configurations of active directories of
 * Active Directory plugin.
 * 
 */

public interface ActiveDirectoryConfigurationManager {
	/**
	 * Get the default configuration of active directory.
	 * 
	 * @return {@link ServerConfiguration}
	 */
	public ServerConfiguration getConfiguration();

	/**
	 * Get the configuration of active directory for a given parameter.
	 * 
	 * @param cfgId
	 * @return {@link ServerConfiguration}
	 */
	public ServerConfiguration getConfiguration(String cfgId);

	/**
	 * Get all configurations of active directories.
	 * 
	 * @return list of {@link ServerConfiguration}
	 */
	public Collection<ServerConfiguration> getConfigurations();

	/**
	 * Delete a specific configuration of Active Directory.
	 * 
	 * @param cfgId
	 *            configuration id.
	 */
	public void deleteConfiguration(String cfgId);

	/**
	 * Save configuration of active directory.
	 * 
	 * @param info
	 *            server configuration
	 * @return identifier of saved configuration
	 */
	public String saveConfiguration(ServerConfiguration info);

	/**
	 * Updates the default configuration. See {@link ActiveDirectoryConfigurationManagerImpl#getDefaultConfigurationId()}
	 * 
	 * @param info
	 *            server configuration
	 * 
	 * @return identifier of default active directory configuration
	 * 
	 * @deprecated use {@link #saveConfiguration(ServerConfiguration)}
	 */
	@Deprecated
	public String saveDefaultConfiguration(ServerConfiguration info);

	/**
	 * Reload all configurations of active directory. This method must be called
	 * after change on stored active directory configurations was executed in
	 * order active directories can be accessible.
	 */
	public void reload();

	/**
	 * Get common options used for Active Directory plugin.
	 * 
	 * @return {@link PluginOptions}
	 */
	public PluginOptions getPluginOptions();

	/**
	 * Save plugin common options for Active Directory.
	 * 
	 * @param opt
	 *            the plugin options
	 */
	public void savePluginOptions(PluginOptions opt);

	/**
	 * Reset of configurations of active directory
	 */
	@Deprecated
	public void reset();

	/**
	 * Migrate configurations of active directory from previous version.
	 */
	public void migrateConfigurationV1();
}
