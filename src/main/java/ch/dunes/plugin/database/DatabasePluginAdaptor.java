/*
 * Adapts a Hibernate-mapped database to the plugin SDK: each adaptor is registered under its
 * plugin class loader, loads its Hibernate configuration through that loader, and hands out plugin
 * factories. The first createPluginFactory call applies optional connection overrides and the
 * fetch limit from the plugin's config file, builds the session factory and opens one session;
 * every later factory shares that configuration, session factory and session. It also describes
 * each entity's id and properties to the dynamic finder and carries a statistics flag.
 */
package ch.dunes.plugin.database;

import ch.dunes.util.db.HibernateConfigurationOverwrite;
import ch.dunes.vso.sdk.api.IDynamicFinder;
import ch.dunes.vso.sdk.api.IPluginAdaptor;
import ch.dunes.vso.sdk.api.IPluginEventPublisher;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;
import ch.dunes.vso.sdk.api.IPluginPublisher;
import ch.dunes.vso.sdk.api.PluginLicense;
import ch.dunes.vso.sdk.api.PluginLicenseException;
import ch.dunes.vso.sdk.api.PluginWatcher;
import ch.dunes.vso.sdk.api.SDKFinderProperty;
import ch.dunes.vso.sdk.helper.SDKHelper;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.security.auth.login.LoginException;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabasePluginAdaptor implements IPluginAdaptor, IDynamicFinder {

	protected static Logger log = LoggerFactory.getLogger(DatabasePluginAdaptor.class);

	/**
	 * Maps each plugin class loader to its adaptor and is filled by the constructor; a second
	 * adaptor built for the same loader replaces the first.
	 */
	protected static Hashtable<ClassLoader, DatabasePluginAdaptor> databasePluginAdaptors = new Hashtable<ClassLoader, DatabasePluginAdaptor>();
	protected ClassLoader pluginClassLoader;
	protected Configuration hibernateConfig;
	protected SessionFactory sessionFactory;
	protected Session session;
	protected String pluginName;
	/**
	 * Default page size of 20, replaced by the config file's fetch limit when one is set.
	 */
	protected int fetchLimit=20;
	private boolean statisticsEnabled = false;
	
	public DatabasePluginAdaptor(ClassLoader pluginClassLoader) {
		this.pluginClassLoader = pluginClassLoader;
		databasePluginAdaptors.put(pluginClassLoader, this);

		// The thread context class loader is switched to the plugin loader while configure() reads
		// hibernate.cfg.xml, so the plugin's own resources are found, and is then put back.
		ClassLoader originalThreadClassLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(pluginClassLoader);
		log.info("DatabasePluginAdaptor() --> Thread.currentThread().getContextClassLoader() : " + Thread.currentThread().getContextClassLoader());
		log.info("DatabasePluginAdaptor() --> (Hibernate3.jar) Environment.class.getClassLoader() : " + Environment.class.getClassLoader());
		hibernateConfig = new Configuration().configure();
		Thread.currentThread().setContextClassLoader(originalThreadClassLoader);
	}

	public static DatabasePluginAdaptor getAdaptorForClassLoader(ClassLoader pluginClassLoader) {
		return databasePluginAdaptors.get(pluginClassLoader);
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}
	
	public String getPluginName() {
		return this.pluginName;
	}
	
	/**
	 * Synchronized so concurrent first calls build only one session factory and one session.
	 * Username and password are ignored; credentials come from the Hibernate configuration.
	 */
	synchronized public IPluginFactory createPluginFactory(String sessionID, String username, String password, IPluginNotificationHandler notificationHandler) throws SecurityException, LoginException {
		// this implementation does not support login nor password because the database credentials will be configured via the hibernate config
		if (sessionFactory == null) {
			
			// get the plugin's configuration path
			String configPath = SDKHelper.getConfigurationPathForPluginName(getPluginName());
			
			// overwrite the settings found in hibernate app config
			HibernateConfigurationOverwrite hco = new HibernateConfigurationOverwrite();
			try {
				// A missing or unreadable file is only logged at info level, and setup continues.
				hco.load(configPath);
			} catch (IOException e1) {
				log.info("No config file found for plugin " + getPluginName() + ". Using default values.",e1);
			}
			if (hco.isOverwrite()) {
				Properties properties = hco.getOverwriteProperties();
				String key = "hibernate.connection.driver_class";
				// Each of these five keys takes the override value when present and otherwise
				// keeps its current one; a file giving only the URL changes the URL and leaves
				// driver, user, password and dialect as configured.
				hibernateConfig.setProperty(key, properties.getProperty(key, hibernateConfig.getProperty(key)));
				key = "hibernate.connection.url";
				hibernateConfig.setProperty(key, properties.getProperty(key, hibernateConfig.getProperty(key)));
				key = "hibernate.connection.username";
				hibernateConfig.setProperty(key, properties.getProperty(key, hibernateConfig.getProperty(key)));
				key = "hibernate.connection.password";
				hibernateConfig.setProperty(key, properties.getProperty(key, hibernateConfig.getProperty(key)));
				key = "hibernate.dialect";
				hibernateConfig.setProperty(key, properties.getProperty(key, hibernateConfig.getProperty(key)));
			}
			
			// overwrite fetch limit if set
			if (hco.getFetchLimit() != -1) {
				// A fetch limit of -1 means none was given, so the default of 20 stays.
				fetchLimit = hco.getFetchLimit();
			}
			
			// set this classloader for the SessionFactory
			ClassLoader originalThreadClassLoader = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(pluginClassLoader);
			try {
				// Built with the plugin loader as context loader; the finally restores the
				// caller's loader even if building fails.
				sessionFactory = hibernateConfig.buildSessionFactory();
			} finally {
				Thread.currentThread().setContextClassLoader(originalThreadClassLoader);
			}
		}
		// Overrides and the build happen only on the first call; later calls reuse the session
		// factory, and this single session is shared by every factory returned.
		if (session == null) {
			session = sessionFactory.openSession();
		}
		// create our PluginFactory
		return new DatabasePluginFactory(this, getPluginName(), hibernateConfig, sessionFactory, session, notificationHandler, fetchLimit);
	}

	/**
	 * The factory must be one this adaptor created, since it is cast to DatabasePluginFactory
	 * before uninstall.
	 */
	synchronized public void uninstallPluginFactory(IPluginFactory pluginFactory) {
		((DatabasePluginFactory) pluginFactory).uninstall();
	}
	
	/**
	 * Licenses, event publishers, the plugin publisher and watchers are accepted but ignored by
	 * these empty methods.
	 */
	public void installLicenses(PluginLicense[] license) throws PluginLicenseException {
	}	

	public void registerEventPublisher(String type, String id, IPluginEventPublisher publisher) {
	}

	public void unregisterEventPublisher(String type, String id, IPluginEventPublisher publisher) {
	}

	/**
	 * Returns the name of the mapped identifier property, or null when the entity has none or the
	 * lookup fails; failures are logged, not thrown.
	 */
	public String getIdAccessor(String type) {
		try {
			PersistentClass entity = PersistentObjectHelper.getPersistentClassForName(hibernateConfig, type);
			if (!entity.hasIdentifierProperty()) return null;
			Property identifierProperty = entity.getIdentifierProperty();
			return identifierProperty.getName();
		} catch (Exception ex) {
			log.error("getIdAccessor() --> '" + type + "'", ex);
		}
		return null;
	}

	public List<SDKFinderProperty> getProperties(String type) {
		try {
			PersistentClass entity = PersistentObjectHelper.getPersistentClassForName(hibernateConfig, type);
			Vector<SDKFinderProperty> v = new Vector<SDKFinderProperty>();
			// The identifier comes first, then the mapped properties in mapping order; each uses
			// its name as both id and display name and is shown in columns and descriptions.
			if (entity.hasIdentifierProperty()) {
				Property identifierProperty = entity.getIdentifierProperty();
				SDKFinderProperty property = new SDKFinderProperty(identifierProperty.getName(), identifierProperty.getName(), identifierProperty.getPropertyAccessorName(), null);
				property.setShowInColumn(true);
				property.setShowInDescription(true);
				v.add(property);
			}
			Iterator<?> iter = entity.getPropertyIterator();
			while (iter.hasNext()) {
				Property property = (Property) iter.next();
				SDKFinderProperty p = new SDKFinderProperty(property.getName(), property.getName(), property.getPropertyAccessorName(), null);
				p.setShowInColumn(true);
				p.setShowInDescription(true);
				v.add(p);
			}
			return v;
		} catch (Exception ex) {
			// On any error the finder gets null, not an empty list.
			log.error("getProperties() --> '" + type + "'", ex);
		}
		return null;
	}

	public void setPluginPublisher(IPluginPublisher publisher) {
	}

	public void addWatcher(PluginWatcher pluginWatcher) {
	}

	public void removeWatcher(String watcherId) {
	}


	@Override
	public void endCollection() {
		// Ending a collection only clears the statistics flag.
		this.setStatisticsEnabled(false);
	}

	@Override
	public String getCollectorName() {
		// Statistics are reported under the plugin name.
		return this.getPluginName();
	}

	@Override
	public boolean isStatisticsEnabled() {
		return statisticsEnabled;
	}


	public void setStatisticsEnabled(boolean statisticsEnabled) {
		this.statisticsEnabled = statisticsEnabled;
	}

}
