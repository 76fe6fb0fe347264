/* Stand-in for the orchestration server's plug-in SDK (the host hands these types in); not the real SDK. */
package ch.dunes.vso.sdk.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Where the host keeps each plug-in's configuration file: the folder named by the system property
 * {@value #CONFIG_DIR_PROPERTY} (default "conf/plugins"), one file "&lt;plug-in name&gt;.properties" per plug-in.
 */
public final class SDKHelper {
	public static final String CONFIG_DIR_PROPERTY = "vso.plugins.config.dir";

	private SDKHelper() {
	}

	public static String getConfigurationPathForPluginName(String pluginName) {
		String dir = System.getProperty(CONFIG_DIR_PROPERTY, "conf/plugins");
		return new File(dir, pluginName + ".properties").getPath();
	}

	public static Properties loadPropertiesForPluginName(String pluginName) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(getConfigurationPathForPluginName(pluginName))) {
			properties.load(in);
		}
		return properties;
	}
}
