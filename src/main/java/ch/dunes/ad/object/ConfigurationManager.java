package ch.dunes.ad.object;

import ch.dunes.ad.ADException;
import ch.dunes.common.object.interfaces.ICredentials;
import ch.dunes.common.plugin.MSPluginFactory;
import ch.dunes.common.tools.AdConnectionFailedException;
import ch.dunes.common.tools.MSConnectionHelper;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.ScriptingFunction;

import com.vmware.o11n.plugin.ad.configuration.ActiveDirectoryConfigurationManagerImpl;
import com.vmware.o11n.plugin.ad.configuration.PluginOptions;
import com.vmware.o11n.plugin.ad.configuration.ServerConfiguration;

import java.io.IOException;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;

/**
 * Class provides vCO scripting API to configure Active Directory plug-in.
 *
 */
public class ConfigurationManager {
	/**
	 * Used only for credential lookup during validation. All other operations go through the
	 * shared ActiveDirectoryConfigurationManagerImpl instance.
	 */
	private MSPluginFactory factory;
	protected static Logger log = Logger.getLogger(ConfigurationManager.class);
	
	/**
	 * Constructor.
	 * 
	 * @param factory
	 *            MSPluginFactory.
	 */
	public ConfigurationManager(MSPluginFactory factory) {
		this.factory = factory;
	}
	
	/**
	 * The cast requires the platform to pass an MSPluginFactory. Any other IPluginFactory fails
	 * here with ClassCastException.
	 */
	public static ConfigurationManager createScriptingSingleton(IPluginFactory factory) {
		return new ConfigurationManager((MSPluginFactory) factory);
	}
	
	/**
	 * Save Active Directory server configuration. If provided configuration id is not set new
	 * configuration will be created otherwise existing configuration will be updated.
	 * 
	 * @param configuration
	 *            ServerConfiguration.
	 * 
	 * @return id of updated or new configuration.
	 */
	@ScriptingFunction("Save Active Directory server configuration. If provided configuration id is not set new configuration will be created otherwise existing configuration will be updated.")
	public String saveConfiguration(ServerConfiguration configuration) {
		// Rejected here so that a null never reaches the configuration store. updateConfiguration
		// repeats the same guard.
		if (configuration == null) {
			throw new IllegalArgumentException("Invalid configuration. Provided configuration can not be null.");
		}
		
		return ActiveDirectoryConfigurationManagerImpl.Instance.saveConfiguration(configuration);
	}
	
	/**
	 * Delete Active Directory server configuration with specified id.
	 * 
	 * @param cfgId
	 *            String.
	 */
	@ScriptingFunction("Delete Active Directory server configuration with specified id.")
	public void deleteConfiguration(String cfgId) {
		ActiveDirectoryConfigurationManagerImpl.Instance.deleteConfiguration(cfgId);
	}
	
	/**
	 * Configure Active Directory server. Since version 2.0.0 of Active Directory plug-in multiple
	 * Active Directory servers can be configured.This method will update default Active Directory
	 * configuration if exists otherwise new configuration will be created.Deprecated use
	 * saveConfiguration(ServerConfiguration).
	 * 
	 * @param configuration
	 *            ServerConfiguration.
	 */
	@ScriptingFunction("Configure Active Directory server. Since version 2.0.0 of Active Directory plug-in multiple Active Directory servers can be configured.This method will update default Active Directory configuration if exists otherwise new configuration will be created.Deprecated use saveConfiguration(ServerConfiguration).")
	@Deprecated
	public void updateConfiguration (ServerConfiguration configuration) {
		if (configuration == null) {
			throw new IllegalArgumentException("Invalid configuration. Provided configuration can not be null.");
		}
		// Writes to the default configuration slot, unlike saveConfiguration, which creates or
		// updates by id.
		ActiveDirectoryConfigurationManagerImpl.Instance.saveDefaultConfiguration(configuration);
	}
	
	/**
	 * Delete Active Directory server configuration. Since version 2.0.0 of the plug-in multiple
	 * Active Directory servers can be configured. This method will delete default Active Directory
	 * server configuration.
	 */
	@ScriptingFunction("Delete Active Directory server configuration. Since version 2.0.0 of the plug-in multiple Active Directory servers can be configured. This method will delete default Active Directory server configuration.")
	@Deprecated
	public void reset() {
		ActiveDirectoryConfigurationManagerImpl.Instance.reset();
	}
	
	/**
	 * Validate Active Directory configuration.
	 * 
	 * @param newConfig
	 *            ServerConfiguration.
	 */
	@ScriptingFunction("Validate Active Directory configuration.")
	public void validateConfiguration(ServerConfiguration newConfig) {
		// A null configuration fails with a plain RuntimeException, not the
		// IllegalArgumentException the save methods use. Callers matching on exception type
		// therefore see different classes.
		if (newConfig == null) {
			throw new RuntimeException("Invalid configuration " + newConfig);
		}
		
		try {
			// Credential lookup and the test connection can fail with naming or I/O errors. The
			// outer handlers catch these and report them as connection failures.
			ICredentials creds = factory.getADCredentials(newConfig);
			
			LdapContext dirCtx = MSConnectionHelper.testLdapContextConnection(newConfig, creds);
			try {
				// Opening the connection is not enough. This lookup proves that the configured
				// base DN can be reached with these credentials.
				((LdapContext) dirCtx.lookup(newConfig.getLdapBase())).close();
			} catch (AuthenticationException aex) {
				log.fatal(MSPluginFactory.localErrorMessage.getResourceString("NO_RIGHTS_TO_CONNECT_TO_AD"));
				throw new ADException(MSPluginFactory.localErrorMessage.getResourceString("NO_RIGHTS_TO_CONNECT_TO_AD"), aex);
			} catch (NamingException ncx) {
				log.fatal("createBaseOU --> ", ncx);
				throw new ADException(MSPluginFactory.localErrorMessage.getResourceString("LDAP_SERVER_NOT_RESPONDING"), ncx);
			} finally {
				dirCtx.close();
			}
			
		} catch (AuthenticationException e) {
			throw new AdConnectionFailedException("Connection failed." + e.getMessage(), e);
		} catch (NamingException e) {
			throw new AdConnectionFailedException("Connection failed." + e.getMessage(), e);
		} catch (IOException e) {
			throw new AdConnectionFailedException("Connection failed." + e.getMessage(), e);
		} catch (ADException e) {
			throw new AdConnectionFailedException("Invalid configuration: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Since version 2.0.0 AD plug-in configuration is stored using vCO 5.5.1 configuration API.
	 * This method is used to migrate configuration stored in old format.
	 */
	@ScriptingFunction("Since version 2.0.0 AD plug-in configuration is stored using vCO 5.5.1 configuration API. This method is used to migrate configuration stored in old format.")
	void migrateConfigurationV1() {
		ActiveDirectoryConfigurationManagerImpl.Instance.migrateConfigurationV1();
	}
	
	/**
	 * Save ActiveDirectory plugin options.
	 * 
	 * @param prop
	 *            Properties.
	 */
	@ScriptingFunction("Save ActiveDirectory plugin options.")
	public void savePluginOptions(Properties prop) {
		// The raw properties go through the builder, so only a PluginOptions object reaches the
		// store.
		PluginOptions opt = new PluginOptions.PluginOptionsBuilder().options(prop).build();
		
		ActiveDirectoryConfigurationManagerImpl.Instance.savePluginOptions(opt);
	}
	
	/**
	 * Get global ActiveDirectory plugin options.
	 * 
	 * @return PluginOptions.
	 */
	@ScriptingFunction("Get global ActiveDirectory plugin options.")
	public PluginOptions getPluginOptions() {		
		return ActiveDirectoryConfigurationManagerImpl.Instance.getPluginOptions();
	}
	
	/**
	 * Return Active Directory server configuration with specified id. If id is not
	 * provided default Active Directory server will be returned.
	 * 
	 * @param cfgId
	 *            String.
	 * 
	 * @return ServerConfiguration.
	 */
	@ScriptingFunction("Return Active Directory server configuration with specified id. If id is not provided default Active Directory server will be returned.")
	public ServerConfiguration getConfigurationById(String cfgId) {
		return ActiveDirectoryConfigurationManagerImpl.Instance.getConfiguration(cfgId);
	}

}
