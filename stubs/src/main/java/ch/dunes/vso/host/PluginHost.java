/* Stand-in for the orchestration server's plug-in host: loads one plug-in the way the server does; not the real server. */
package ch.dunes.vso.host;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.UUID;

import ch.dunes.vso.sdk.IServiceRegistry;
import ch.dunes.vso.sdk.IServiceRegistryAdaptor;
import ch.dunes.vso.sdk.api.IPluginAdaptor;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;
import ch.dunes.vso.sdk.endpoints.IEndpointConfigurationService;

/**
 * A plain plug-in host. It creates the adaptor by class name (handing it a class loader of its own
 * when the adaptor takes one), names it, hands it a service registry whose endpoint configuration
 * service keeps the plug-in's configurations in a folder, then creates and uninstalls factories.
 * No scripting engine: scripting singletons are made with their static createScriptingSingleton.
 */
public class PluginHost {
	private final IPluginAdaptor adaptor;
	private final IEndpointConfigurationService endpointConfigurationService;

	public PluginHost(String adaptorClassName, String pluginName, File configurationFolder) throws Exception {
		// Having no URLs, this loader only delegates to the host's, unlike the server, which loads
		// each plug-in from its own package.
		ClassLoader pluginClassLoader = new URLClassLoader(new URL[0], PluginHost.class.getClassLoader());
		Class<?> adaptorClass = Class.forName(adaptorClassName, true, pluginClassLoader);
		Object created;
		try {
			Constructor<?> withLoader = adaptorClass.getConstructor(ClassLoader.class);
			created = withLoader.newInstance(pluginClassLoader);
		} catch (NoSuchMethodException e) {
			created = adaptorClass.getConstructor().newInstance();
		}
		adaptor = (IPluginAdaptor) created;
		adaptor.setPluginName(pluginName);
		endpointConfigurationService = new FolderEndpointConfigurationService(configurationFolder);
		if (adaptor instanceof IServiceRegistryAdaptor) {
			// Every service name but the endpoint configuration service gives null, unlike the
			// orchestration server's registry.
			IServiceRegistry registry = name -> IEndpointConfigurationService.class.getName().equals(name)
					? endpointConfigurationService : null;
			((IServiceRegistryAdaptor) adaptor).setServiceRegistry(registry);
		}
	}

	public IPluginAdaptor getAdaptor() {
		return adaptor;
	}

	/** One factory per client login. */
	public IPluginFactory createPluginFactory(String username, String password,
			IPluginNotificationHandler notificationHandler) throws Exception {
		return adaptor.createPluginFactory(UUID.randomUUID().toString(), username, password, notificationHandler);
	}

	public void uninstallPluginFactory(IPluginFactory factory) {
		adaptor.uninstallPluginFactory(factory);
	}

	/** What a script gets for a scripting singleton type: its static createScriptingSingleton(factory). */
	public static <T> T createScriptingSingleton(Class<T> type, IPluginFactory factory) throws Exception {
		return type.cast(type.getMethod("createScriptingSingleton", IPluginFactory.class).invoke(null, factory));
	}
}
