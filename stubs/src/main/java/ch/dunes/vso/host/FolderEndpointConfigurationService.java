/* Stand-in for the orchestration server's endpoint configuration service (part of the plain plug-in host); not the real server. */
package ch.dunes.vso.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.UUID;

import ch.dunes.vso.sdk.endpoints.IEndpointConfiguration;
import ch.dunes.vso.sdk.endpoints.IEndpointConfigurationService;

/**
 * Keeps one plug-in's endpoint configurations in a folder: one "&lt;id&gt;.properties" file each, and a
 * "version" file whose counter grows with every save or delete.
 */
public class FolderEndpointConfigurationService implements IEndpointConfigurationService {
	private static final String SUFFIX = ".properties";
	private final File folder;

	public FolderEndpointConfigurationService(File folder) {
		this.folder = folder;
		folder.mkdirs();
	}

	@Override
	public IEndpointConfiguration newEndpointConfiguration() {
		return newEndpointConfiguration(UUID.randomUUID().toString());
	}

	@Override
	public IEndpointConfiguration newEndpointConfiguration(String id) {
		return new EndpointConfiguration(id, new Properties());
	}

	@Override
	public IEndpointConfiguration getEndpointConfiguration(String id) {
		File file = new File(folder, id + SUFFIX);
		if (id == null || !file.isFile()) {
			return null;
		}
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return new EndpointConfiguration(id, properties);
	}

	@Override
	public void saveEndpointConfiguration(IEndpointConfiguration configuration) {
		EndpointConfiguration cfg = (EndpointConfiguration) configuration;
		try (OutputStream out = new FileOutputStream(new File(folder, cfg.getId() + SUFFIX))) {
			cfg.properties.store(out, null);
			increaseVersion();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void deleteEndpointConfiguration(String id) {
		if (new File(folder, id + SUFFIX).delete()) {
			try {
				increaseVersion();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	@Override
	public Collection<IEndpointConfiguration> getEndpointConfigurations() {
		Collection<IEndpointConfiguration> all = new ArrayList<IEndpointConfiguration>();
		File[] files = folder.listFiles((dir, name) -> name.endsWith(SUFFIX));
		if (files != null) {
			for (File file : files) {
				String name = file.getName();
				all.add(getEndpointConfiguration(name.substring(0, name.length() - SUFFIX.length())));
			}
		}
		return all;
	}

	@Override
	public String getVersion() throws IOException {
		File file = new File(folder, "version");
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : "0";
	}

	private void increaseVersion() throws IOException {
		long next = Long.parseLong(getVersion()) + 1;
		Files.write(new File(folder, "version").toPath(), Long.toString(next).getBytes(StandardCharsets.UTF_8));
	}

	private static class EndpointConfiguration implements IEndpointConfiguration {
		private final String id;
		private final Properties properties;

		EndpointConfiguration(String id, Properties properties) {
			this.id = id;
			this.properties = properties;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public void setString(String key, String value) {
			if (value == null) {
				properties.remove(key);
			} else {
				properties.setProperty(key, value);
			}
		}

		@Override
		public void setInt(String key, int value) {
			properties.setProperty(key, Integer.toString(value));
		}

		@Override
		public void setBoolean(String key, boolean value) {
			properties.setProperty(key, Boolean.toString(value));
		}

		@Override
		public void setLong(String key, long value) {
			properties.setProperty(key, Long.toString(value));
		}

		@Override
		public void setPassword(String key, String value) {
			// Passwords are kept as plain text in the properties file, unlike the orchestration
			// server, which stores endpoint passwords encrypted.
			setString(key, value);
		}

		@Override
		public String getString(String key) {
			return properties.getProperty(key);
		}

		@Override
		public int getAsInteger(String key) {
			String value = properties.getProperty(key);
			return value == null ? 0 : Integer.parseInt(value);
		}

		@Override
		public boolean getAsBoolean(String key) {
			return Boolean.parseBoolean(properties.getProperty(key));
		}

		@Override
		public Long getAsLong(String key) {
			String value = properties.getProperty(key);
			return value == null ? null : Long.valueOf(value);
		}

		@Override
		public String getPassword(String key) {
			return properties.getProperty(key);
		}

		@Override
		public void delete(String key) {
			properties.remove(key);
		}
	}
}
