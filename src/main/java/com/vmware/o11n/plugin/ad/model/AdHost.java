/*
 * Stands for one configured directory server as a root item in the plugin's object tree, and its
 * single child relation leads to the domain. The host is built from a ServerConfiguration, whose
 * id becomes the item id and whose LDAP URL becomes its URL. The Domain is created lazily by
 * assureInitialized. That step opens an LDAP context, checks that the configured base name
 * resolves, reads the server's defaultNamingContext and wraps that context in a Domain. If any of
 * these steps fails, the domain stays null and the next access tries again. Methods that touch the
 * domain are synchronized on the instance, and closeContext releases the domain's resources when
 * the host is dropped.
 */
package com.vmware.o11n.plugin.ad.model;

import ch.dunes.ad.object.Domain;
import ch.dunes.common.MSException;
import ch.dunes.common.object.Base;
import ch.dunes.common.object.interfaces.IBase;
import ch.dunes.common.object.interfaces.ICredentials;
import ch.dunes.common.plugin.MSPluginFactory;
import ch.dunes.common.tools.MSConnectionHelper;
import ch.dunes.vso.sdk.api.HasChildrenResult;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;

import com.vmware.o11n.plugin.ad.configuration.ServerConfiguration;
import com.vmware.o11n.plugin.ad.util.FqId;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

import org.apache.log4j.Logger;

public class AdHost extends Base {

	protected static Logger log = Logger.getLogger(AdHost.class);
	
	public static final String FINDER_TYPE = "AdHost";
    
	private static final String REL_DOMAIN = "Domain";
    
	private final MSPluginFactory factory;
    private final ServerConfiguration config;
    
    /**
     * Stays null until initialization succeeds; a failed attempt leaves it null, so every later
     * access reconnects and retries.
     */
    private Domain domain = null;
    /**
     * Affects only the display name returned by getName.
     */
    private boolean isDefault;
	
    public AdHost(ICredentials credentials, IPluginNotificationHandler notificationHandler, MSPluginFactory factory, ServerConfiguration config) {
        // The configuration must already carry its id and connection settings, because the id and
        // URL are taken from it here, once.
        super(credentials, new FqId("RootItem", config.getId()), config.getLdapUrl(), notificationHandler);
        
        this.factory = factory;
        this.config = config;
    }
    
    /**
     * Returns associated domain, initializing it on first access.
     */
    public synchronized Domain getActiveDirectory() {
    	// Can still return null when the connection or the lookups failed.
    	assureInitialized();
        return domain;
    }

    @Override
    public IBase getParent() {
        return null;
    }

    @Override
    public void refresh() {
    }
    

    @Override
    public synchronized IBase getById(String typeName, FqId id) throws MSException {
        try{
    	// Returns null for a missing type name before any connection is attempted.
    	if (typeName == null) {
    		return null;
    	}
        assureInitialized();
        return domain.getById(typeName, id  );
        
        } catch (RuntimeException e){
            log.error("Error when trying to get object of type " + typeName + ". Error: " + e.getMessage(), e);
            return null;
        }
    }

    @Override
    public HasChildrenResult hasChildrenInRelation(String relationName) {
        // Answers yes without connecting, even if the domain cannot be initialized later;
        // findRelation then returns an empty list.
        return HasChildrenResult.Yes;
    }

    @Override
    public synchronized List<? extends IBase> findRelation(String relationName) {
    	// relationName must be non-null; any name other than Domain returns an empty list without
    	// opening a connection.
    	if ( relationName.equals(REL_DOMAIN) ){
	    	assureInitialized();
	    	if (domain != null) {
	            return Arrays.asList(domain);
	        }
    	}
        return Collections.emptyList();
    }

    /**
     * Cleans up all resources associated with given host/domain.
     * Call once this host is no longer needed/removed.
     */
	public synchronized void closeContext() {
		// Does nothing if the domain was never initialized; the field keeps the closed domain
		// afterwards.
		if ( domain != null ){
			domain.close();
		}
	}
	
	@Override
	public String getFinderType() {
		return FINDER_TYPE;
	}

	@Override
	public String getName() {
		return getUrl() + ( isDefault ? " - default" : "");
	}

	public String getUrl() {
		return config.getLdapUrl();
	}

	public ServerConfiguration getHostConfiguration(){
		return config;
	}
	
	@Override
    public synchronized void invalidate() {
        // Before initialization there is nothing to invalidate, and the domain is not created just
        // to invalidate it.
        if (domain != null) {
            domain.invalidate();
        }
    }
	
	public ICredentials getCredentials(){
		return credentials;
	}


	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	/**
	 * Initialize LDAP context and detect default domain if necessary.
	 */
	private synchronized void assureInitialized() {
		// initialize is not synchronized itself; it runs only from here, under the instance lock,
		// so two threads cannot both create a Domain.
		if ( domain == null ){
			initialize();
		}
	}

	private void initialize() {
        InitialLdapContext initialContext = initInitialContext();
        // A null context means the failure was already logged in initInitialContext, and the
        // domain stays unset.
        if (initialContext != null) {
            try {
                LdapName name;
                LdapContext defNC;

            	// The configured base is looked up and closed at once, only to check that it
            	// resolves; a bad base throws NamingException, and no domain is created.
            	name = new LdapName(config.getLdapBase());
                defNC = (LdapContext) initialContext.lookup(name);
                defNC.close();
                
                // An empty name addresses the server's root entry, from which only the
                // defaultNamingContext attribute is requested.
                Attributes defNamingCtx = 
                		initialContext.getAttributes("", new String[]{ "defaultNamingContext" });
                
                if ( defNamingCtx != null ){
                	defNC = (LdapContext) initialContext.lookup( 
                			defNamingCtx.get("defaultNamingContext").get(0).toString() );
                
                	// The domain id is derived from this host's id, using the naming context's
                	// full distinguished name, and the domain receives the context together with
                	// its attributes.
                	this.domain = new Domain(credentials, fqId.createEntryId("ActiveDirectory", defNC.getNameInNamespace()),
                			config, defNC, defNC.getAttributes(""), null, notificationHandler, factory);
                }
            } catch (AuthenticationException e) {
                log.error(MSPluginFactory.localErrorMessage.getResourceString("NO_RIGHTS_TO_CONNECT_TO_AD"), e);
            } catch (NamingException e) {
                log.error(MSPluginFactory.localErrorMessage.getResourceString("LDAP_SERVER_NOT_RESPONDING"), e);
            } finally {
                // Closed in every case: the domain's context, looked up from it, holds the connection on its own.
                try {
                    initialContext.close();
                } catch (NamingException e) {
                }
            }
        }
    
	}

	/**
	 * Create LDAP context for given host.
	 * 
	 * @return	new {@link javax.naming.ldap.InitialLdapContext}, or null if it could not be created
	 */
	private InitialLdapContext initInitialContext() {
        try {
            // Any exception from the connection helper is logged and turned into null, which
            // initialize treats as no connection.
            return MSConnectionHelper.getLdapContext(config, this.credentials);
        } catch (Exception e) {
        	log.error(MSPluginFactory.localErrorMessage.getResourceString("CREATING_INITIAL_LDAP_CONTEXT"),  e);
            return null;
        }
    }

}
