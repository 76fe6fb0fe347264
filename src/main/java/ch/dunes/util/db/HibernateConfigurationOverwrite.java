/*
 * A call to load reads a properties file and keeps two results: the trimmed value of every key
 * that starts with "hibernate.", for a caller to lay over its Hibernate configuration, and an
 * optional integer fetch limit. isOverwrite is true once any such key has been read.
 */
package ch.dunes.util.db;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings that overwrite those of a hibernate.cfg.xml, read from a properties file: every
 * "hibernate.*" key (such as hibernate.connection.url or hibernate.dialect) and "fetchLimit", the
 * number of rows a plug-in lists at once.
 */
public class HibernateConfigurationOverwrite {

	public static final String FETCH_LIMIT = "fetchLimit";

	/**
	 * Entries build up across calls to load. A later file replaces the value of a key it shares
	 * with an earlier one, but never removes the earlier file's other keys.
	 */
	private final Properties overwriteProperties = new Properties();
	private int fetchLimit = -1;

	public void load(String configPath) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(configPath)) {
			properties.load(in);
		}
		// Only keys with the "hibernate." prefix are kept; fetchLimit and every other key are left
		// out of this map.
		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith("hibernate.")) {
				overwriteProperties.setProperty(key, properties.getProperty(key).trim());
			}
		}
		String limit = properties.getProperty(FETCH_LIMIT);
		if (limit != null && !limit.trim().isEmpty()) {
			// A value of " 50 " gives 50. A non-numeric value makes parseInt throw
			// NumberFormatException out of load, after the Hibernate keys have already been
			// stored.
			fetchLimit = Integer.parseInt(limit.trim());
		}
	}

	/** True when the loaded file holds at least one Hibernate setting. */
	public boolean isOverwrite() {
		return !overwriteProperties.isEmpty();
	}

	public Properties getOverwriteProperties() {
		return overwriteProperties;
	}

	/** The configured fetch limit, or -1 when the file sets none. */
	public int getFetchLimit() {
		return fetchLimit;
	}
}
