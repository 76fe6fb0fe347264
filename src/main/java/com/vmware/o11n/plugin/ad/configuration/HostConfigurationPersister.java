/*
 * Translates Active Directory server configurations and plugin options to and from endpoint
 * configurations held by the platform's IEndpointConfigurationService. Each server gets one
 * endpoint, and plugin options live in one more endpoint with the fixed id "PluginOptions". Each
 * field is stored under a named option key, and toEndpointConfig and fromEndpointConfiguration
 * must use the same keys and types for values to survive a round trip. findAll skips the options
 * endpoint so it never shows up as a server. setRegistry must be called before any other method,
 * since every method uses the service it looks up.
 */
package com.vmware.o11n.plugin.ad.configuration;

import ch.dunes.vso.sdk.IServiceRegistry;
import ch.dunes.vso.sdk.endpoints.IEndpointConfiguration;
import ch.dunes.vso.sdk.endpoints.IEndpointConfigurationService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

public class HostConfigurationPersister {

    /**
     * Option keys inside a server endpoint; renaming one hides values already stored under the old
     * name.
     */
    private static final String OPT_HOST = "HOST";
    private static final String OPT_PORT = "PORT";
    private static final String OPT_USE_SSL = "USE_SSL";
    private static final String OPT_LDAP_BASE_NAME = "LDAP_BASE_NAME";
    private static final String OPT_DEFAULT_DOMAIN = "DEFAULT_DOMAIN";
    private static final String OPT_SHARED_SESSION = "SHARED_SESSION";
    private static final String OPT_SHARED_SESSION_USERNAME = "SHARED_SESSION_USERNAME";
    private static final String OPT_SHARED_SESSION_PASSWORD = "SHARED_SESSION_PASSWORD";
    private static final String OPT_DOMAIN_CONTROLLERS_OU_NAME = "DOMAIN_CONTROLLERS_OU_NAME";
    private static final String OPT_REFERAL_MODE = "REFERAL_MODE";
    private static final String OPT_SUB_DOMAIN_AUTO_CONNECT = "SUB_DOMAIN_AUTO_CONNECT";
    /**
     * Endpoint id reserved for plugin options; it shares the service with the server entries.
     */
    private static final String PLUGIN_OPTIONS_ENDPOINT_ID = "PluginOptions";
    /**
     * Same key strings as those PluginOptionsBuilder.options reads from Properties.
     */
    public static final String OPT_DEFAULT_CONFIGURATION_ID = "DEFAULT_CFG_ID";
    public static final String OPT_SEARCH_SIZE_LIMIT = "SEARCH_SIZE_LIMIT";
    public static final String OPT_SEARCH_SIZE_LIMIT_PER_SERVER = "SEARCH_SIZE_LIMIT_PER_SERVER";

    protected static Logger log = Logger.getLogger(HostConfigurationPersister.class);

    private IEndpointConfigurationService endpointConfigurationService;

    public HostConfigurationPersister() {

    }

    public void setRegistry(IServiceRegistry registry) {
	// Looks up the endpoint service by its interface name; the cast assumes the registry returns
	// that type.
	endpointConfigurationService = (IEndpointConfigurationService) registry
		.getService(IEndpointConfigurationService.class.getName());
    }

    public String create(ServerConfiguration info) throws IOException {
	IEndpointConfiguration config = endpointConfigurationService.newEndpointConfiguration();
	// Writes the service-assigned id back into the caller's object, so after create the caller's
	// configuration carries its new id.
	info.setId(config.getId());

	toEndpointConfig(config, info);
	endpointConfigurationService.saveEndpointConfiguration(config);

	return config.getId();
    }

    public String update(String cfgId, ServerConfiguration info) throws IOException {
	IEndpointConfiguration config = endpointConfigurationService.getEndpointConfiguration(cfgId);
	// Update only rewrites an existing entry; an unknown id is an error rather than a create.
	if (config == null) {
	    throw new IllegalArgumentException("Active Directory configuration with provided ID does not exists. Id "
		    + cfgId + ".");
	}

	toEndpointConfig(config, info);
	endpointConfigurationService.saveEndpointConfiguration(config);

	return config.getId();
    }

    public void delete(String id) throws IOException {
	endpointConfigurationService.deleteEndpointConfiguration(id);
    }

    public Collection<ServerConfiguration> findAll() throws IOException {
	Collection<IEndpointConfiguration> endPoints = endpointConfigurationService.getEndpointConfigurations();

	Collection<ServerConfiguration> hostConfigurations = new ArrayList<ServerConfiguration>(endPoints.size());
	for (IEndpointConfiguration endPoint : endPoints) {
	    // The options endpoint holds no server fields, so it is not turned into a server
	    // configuration.
	    if (PLUGIN_OPTIONS_ENDPOINT_ID.equals(endPoint.getId())) {
		// ignore plugin common options endpoint
		continue;
	    }
	    try {
		hostConfigurations.add(fromEndpointConfiguration(endPoint));
	    } catch (Exception e) {
		log.error("Active Directory server configuration can not be loaded. Configuration id "
			+ endPoint.getId(), e);
	    }
	}

	return hostConfigurations;
    }

    public ServerConfiguration find(String id) throws IOException {
	IEndpointConfiguration config = endpointConfigurationService.getEndpointConfiguration(id);
	return fromEndpointConfiguration(config);
    }

    private void toEndpointConfig(IEndpointConfiguration config, ServerConfiguration info) {
	config.setString(OPT_HOST, info.getHost());
	config.setInt(OPT_PORT, info.getPort());
	config.setBoolean(OPT_USE_SSL, info.getUseSSL());
	config.setString(OPT_LDAP_BASE_NAME, info.getLdapBase());
	config.setString(OPT_DEFAULT_DOMAIN, info.getDefaultDomain());
	config.setBoolean(OPT_SHARED_SESSION, info.getUseSharedSession());
	config.setString(OPT_SHARED_SESSION_USERNAME, info.getSharedUserName());
	// The password goes through setPassword here and is read back with getPassword below.
	config.setPassword(OPT_SHARED_SESSION_PASSWORD, info.getSharedUserPassword());
	config.setString(OPT_DOMAIN_CONTROLLERS_OU_NAME, info.getDCNames());
	config.setString(OPT_REFERAL_MODE, info.getReferalMode());
	config.setBoolean(OPT_SUB_DOMAIN_AUTO_CONNECT, info.isSubDomainAutoConnect());
    }

    private ServerConfiguration fromEndpointConfiguration(IEndpointConfiguration config) {
	ServerConfiguration info = new ServerConfiguration();
	info.setId(config.getId());
	info.setHost(config.getString(OPT_HOST));
	info.setPort(config.getAsInteger(OPT_PORT));
	info.setUseSSL(config.getAsBoolean(OPT_USE_SSL));
	info.setLdapBase(config.getString(OPT_LDAP_BASE_NAME));
	info.setDefaultDomain(config.getString(OPT_DEFAULT_DOMAIN));
	info.setUseSharedSession(config.getAsBoolean(OPT_SHARED_SESSION));
	info.setSharedUserName(config.getString(OPT_SHARED_SESSION_USERNAME));
	info.setSharedUserPassword(config.getPassword(OPT_SHARED_SESSION_PASSWORD));
	info.setDcNames(config.getString(OPT_DOMAIN_CONTROLLERS_OU_NAME));
	info.setReferalMode(config.getString(OPT_REFERAL_MODE));
	info.setSubDomainAutoConnect(config.getAsBoolean(OPT_SUB_DOMAIN_AUTO_CONNECT));
	return info;
    }

    /**
     * Resolve version of persisted configurations.
     *  
     * @return String version
     */
    public String getVersion() {
	try {
	    return this.endpointConfigurationService.getVersion();
	} catch (IOException e) {
	    // Returns null when the version can't be read; the manager then treats the store as
	    // changed.
	    log.error("Unable to resovle configuration version", e);
	}
	return null;
    }

    public PluginOptions loadPluginOptions() throws IOException {
	IEndpointConfiguration config = endpointConfigurationService.getEndpointConfiguration(PLUGIN_OPTIONS_ENDPOINT_ID);
	return newPluginOptions(config);
    }

    private PluginOptions newPluginOptions(IEndpointConfiguration config) {
	// No options endpoint yet; the manager then falls back to the defaults.
	if (config == null) {
	    return null;
	}

	// The builder starts from the default values, and the stored values then overwrite them.
	PluginOptions.PluginOptionsBuilder optBuilder = new PluginOptions.PluginOptionsBuilder();
	// The default server id and the search size limits, as savePluginOptions stores them.
	optBuilder.defaultServerId(config.getString(OPT_DEFAULT_CONFIGURATION_ID));
	optBuilder.searchSizeLimit(config.getAsLong(OPT_SEARCH_SIZE_LIMIT));
	optBuilder.searchSizeLimitPerServer(config.getAsLong(OPT_SEARCH_SIZE_LIMIT_PER_SERVER));
	return optBuilder.build();
    }

    public void savePluginOptions(PluginOptions opt) throws IOException {
	IEndpointConfiguration config = endpointConfigurationService.getEndpointConfiguration(PLUGIN_OPTIONS_ENDPOINT_ID);
	if (config == null) {
	    // The first save creates the endpoint under the fixed options id.
	    config = endpointConfigurationService.newEndpointConfiguration(PLUGIN_OPTIONS_ENDPOINT_ID);
	}
	toEndpointConfig(config, opt);
	endpointConfigurationService.saveEndpointConfiguration(config);
    }

    private void toEndpointConfig(IEndpointConfiguration config, PluginOptions opt) {
	// A null default id removes the key instead of writing null.
	if (opt.getDefaultAdServerId() != null) {
	    config.setString(OPT_DEFAULT_CONFIGURATION_ID, opt.getDefaultAdServerId());
	} else {
	    config.delete(OPT_DEFAULT_CONFIGURATION_ID);
	}
	config.setLong(OPT_SEARCH_SIZE_LIMIT, opt.getSearchSizeLimit());
	config.setLong(OPT_SEARCH_SIZE_LIMIT_PER_SERVER, opt.getSearchSizeLimitPerServer());
    }

}
