/* Stand-in for the orchestration server's plug-in SDK (the host hands these types in); not the real SDK. */
package ch.dunes.vso.sdk.api;

import javax.security.auth.login.LoginException;

public interface IPluginAdaptor {
	IPluginFactory createPluginFactory(String sessionID, String username, String password,
			IPluginNotificationHandler notificationHandler) throws SecurityException, LoginException, PluginLicenseException;

	void uninstallPluginFactory(IPluginFactory factory);

	void installLicenses(PluginLicense[] licenses) throws PluginLicenseException;

	void registerEventPublisher(String type, String id, IPluginEventPublisher publisher);

	void unregisterEventPublisher(String type, String id, IPluginEventPublisher publisher);

	void setPluginName(String name);

	void setPluginPublisher(IPluginPublisher publisher);

	void addWatcher(PluginWatcher watcher);

	void removeWatcher(String watcherId);
}
