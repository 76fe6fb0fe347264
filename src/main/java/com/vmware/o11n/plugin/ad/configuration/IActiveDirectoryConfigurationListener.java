package com.vmware.o11n.plugin.ad.configuration;

/**
 * Receives cache changes from the configuration manager. Exceptions thrown here are logged there
 * and do not stop loading.
 */
public interface IActiveDirectoryConfigurationListener {
	/**
	 * Notification of change of active directory
	 * 
	 * @param info - configuration info
	 */
	public void onConfigurationChanged(ServerConfiguration info);

	/**
	 * Notification of deletion of active directory
	 * 
	 * @param cfgId - id of deleted configuration
	 */
	public void onConfigurationDeleted(String cfgId);

	/**
	 * Notification of adding of active directory
	 * 
	 * @param newCfg - configuration
	 */
	public void onConfigurationCreated(ServerConfiguration newCfg);

}
