/*
 * Loads the version and build number once, when the class is first used, from a properties
 * resource that sits next to this class. A resource that is missing or fails to load is ignored,
 * so both getters then return null.
 */
package ch.dunes.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * Version and build number of this build, read once from the resource
 * ch/dunes/util/DynamicInfo.properties (keys "version" and "build").
 */
public class DynamicInfo {
	private static final Properties info = new Properties();

	static {
		try (InputStream in = DynamicInfo.class.getResourceAsStream("DynamicInfo.properties")) {
			if (in != null) {
				info.load(in);
			}
		} catch (Exception e) {
			// no resource: version and build stay null
		}
	}

	public static String getApplicationVersion() {
		return info.getProperty("version");
	}

	public static String getBuildNumber() {
		return info.getProperty("build");
	}
}
