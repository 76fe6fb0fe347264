/*
 * Builds JNDI directory contexts for an Active Directory setup: LDAP contexts that retry on lost
 * connections, DNS lookup contexts, and Domain objects for each sub-domain listed in a parent
 * domain's subrefs attribute. createAllSubDomains reads the parent's subrefs and tries each
 * reference through the parent context first. When that fails, it resolves the sub-domain over DNS
 * and opens a new LDAP context through getLdapContext. Both context builders may qualify the
 * username with the configured default domain, changing the caller's credentials object in place.
 * getVSOLdapFile picks a properties file path from system properties.
 */
package ch.dunes.common.tools;

import ch.dunes.ad.ADException;
import ch.dunes.ad.object.Domain;
import ch.dunes.common.object.interfaces.ICredentials;
import ch.dunes.common.plugin.MSPluginFactory;
import ch.dunes.io.FileHelper;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;

import com.vmware.o11n.plugin.ad.configuration.ServerConfiguration;
import com.vmware.o11n.plugin.ad.util.LdapUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.InitialLdapContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MSConnectionHelper {
	private static final String SUBREFS = "subrefs";
	private static final String ADDR_ATTRIB= "A";
	private static String[] ADDR_ATTRIBS = {ADDR_ATTRIB};
	
	protected static Logger log = Logger.getLogger(MSConnectionHelper.class);

	/*
	 * This method create and return LDAP InitialLdapContext
	 */
	public static InitialLdapContext getLdapContext(
			ServerConfiguration cfg,
			ICredentials userCredentials) throws NamingException, AuthenticationException,
			IOException 
	{
		// Stays null when every connection attempt fails, because the connection-failure exception
		// is only logged here; callers must handle a null result.
		InitialLdapContext tmpDirContext = null;
		try 
		{
			tmpDirContext = testLdapContextConnection(cfg, userCredentials);
		} catch (AdConnectionFailedException e) {
			log.error("Unable to create InitialLdapContext", e.getCause());
		}
		
		return tmpDirContext;
	}

	
	public static InitialLdapContext testLdapContextConnection(
			ServerConfiguration cfg,
			ICredentials userCredentials)
			throws NamingException, AuthenticationException,
			IOException {
		
		log.debug("Use specific LDAP configuration.");
		String ldapUrl = cfg.getLdapUrl();
		String defaultDomain = cfg.getDefaultDomain();
		
		if (!userCredentials.getUsername().contains("\\")
				&& !userCredentials.getUsername().contains("@")
				&& defaultDomain.length() > 0) {
			if (defaultDomain.contains("@")) {
				userCredentials.setUsername(userCredentials.getUsername()
						+ defaultDomain);
			} else {
				userCredentials.setUsername(defaultDomain + "\\"
						+ userCredentials.getUsername());
			}
		}

		/*
		 * Check parameters.
		 */
		notEmpty(ldapUrl, "Host URL can not be empty.");
		notEmpty(userCredentials.getUsername(), "Username can not be empty.");
		notEmpty(userCredentials.getPassword(), "Password can not be empty.");

		/*
		 * Configure the ldap connection..
		 */
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		// Only ldaps URLs get the custom socket factory; plain ldap connections use the JNDI
		// default socket.
		if (ldapUrl.startsWith("ldaps:")) {
			env.put("java.naming.ldap.factory.socket",
					"com.vmware.o11n.security.O11nSSLSocketFactory");
		}

		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		// Makes JNDI return objectGUID values as byte arrays instead of decoded strings.
		env.put("java.naming.ldap.attributes.binary", "objectGUID");
		// Referral mode and URL are left out of the environment when null, so JNDI falls back to
		// its own defaults.
		putIfValueNotNull(env, Context.REFERRAL, cfg.getReferalMode());
		putIfValueNotNull(env, Context.PROVIDER_URL, ldapUrl);
		env.put(Context.SECURITY_PRINCIPAL, userCredentials.getUsername());
		env.put(Context.SECURITY_CREDENTIALS, userCredentials.getPassword());

		// Only CommunicationException and ServiceUnavailableException are retried; any other
		// NamingException, including authentication failures, leaves the method at once.
		int retryCount = 0;
		final int MAX_RETRY = 3;
		boolean needConnect = true;
		InitialLdapContext tmpDirContext = null;
		NamingException error = null;

		// The loop runs while retryCount <= MAX_RETRY, so up to four attempts are made. Failures
		// raise the count to 1, 2 and 3, the check 3 <= 3 allows a fourth try, and a fourth
		// failure gives 4, which ends the loop.
		do {
			error = null;
			try {
				log.debug("Create new InitialLdapContext ");

				tmpDirContext = new InitialLdapContext(env, null);
		
				// A failure while re-establishing the connection is caught by the same handlers as
				// one raised by the constructor, so it is retried too.
				tmpDirContext.reconnect(null);
				needConnect = false;
			} catch (CommunicationException ex) {
				error = ex;
			} catch (ServiceUnavailableException ex) {
				error = ex;
			}

			if (error != null) {
				// The context from a failed attempt is closed before the next one; errors while
				// closing are ignored.
				if (tmpDirContext != null) {
					try {
						tmpDirContext.close();
					} catch (NamingException e) {
					}
				}
				retryCount++;
				log.warn("InitialLdapContext connection retry : ( " + retryCount
						+ " / " + MAX_RETRY + " ) reason : "
						+ error.getClass().getSimpleName() + ":"
						+ error.getMessage());
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		} while ((retryCount <= MAX_RETRY) && needConnect);

		// The last retried failure becomes the cause of the thrown exception.
		if (needConnect) {
			throw new AdConnectionFailedException("Connection failed.", error);
		}

		return tmpDirContext;
	}

	 /**
     * Puts the value into the given environment properties only if the value is not null.
     */
    private static void putIfValueNotNull(Hashtable<String, String> environment, String property, String value)
    {
        if (value != null)
        {
            environment.put(property, value);
        }
    }

    /**
     * Throw an illegal argument exception if the object is empty, with the given message.
     */
    private static void notEmpty(String object, String message)
    {
        if (StringUtils.isBlank(object))
        {
            throw new IllegalArgumentException(message);
        }
    }
	
	/**
	 * Returns null when the DNS context cannot be created, since any exception is logged and not
	 * rethrown.
	 */
	public static InitialDirContext getDnsLookupContext( 
			ServerConfiguration cfg,
			ICredentials userCredentials)
			throws NamingException, AuthenticationException,
			IOException {
		/*
		 * Configure the DNS lookup connection..
		 */
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.dns.DnsContextFactory");
		env.put(Context.SECURITY_AUTHENTICATION, "simple");

		log.debug("Use specific LDAP configuration.");
		String ldapUrl = cfg.getLdapUrl();
		
		String dnsHost = "dns://" + ldapUrl.substring(ldapUrl.indexOf("//")+2, ldapUrl.lastIndexOf(':'));
		
		env.put(Context.PROVIDER_URL, dnsHost);
		
		// Uses the same username qualification as testLdapContextConnection and also changes the
		// caller's credentials.
		if (!userCredentials.getUsername().contains("\\")
				&& !userCredentials.getUsername().contains("@")
				&& cfg.getDefaultDomain().length() > 0) {
			String defaultDomain = cfg.getDefaultDomain();
			if (defaultDomain.contains("@")) {
				userCredentials.setUsername(userCredentials.getUsername()
						+ defaultDomain);
			} else {
				userCredentials.setUsername(defaultDomain + "\\" + userCredentials.getUsername());
			}
		}

		String referalMode = cfg.getReferalMode();
		
		if (referalMode != null) {
			env.put(Context.REFERRAL, referalMode);
		}

		env.put(Context.SECURITY_PRINCIPAL, userCredentials.getUsername());
		env.put(Context.SECURITY_CREDENTIALS, userCredentials.getPassword());

		InitialDirContext tmpDirContext = null;
		
		try 
		{
			log.debug("Create new InitialDirContext for " + dnsHost);
			tmpDirContext = new InitialDirContext(env);
		} catch (Exception e) {
			log.error("Unable to create InitialDirContext", e);
		}
		
		return tmpDirContext;
	}
	
	/**
	 * Reads the DNS A records for hostname and returns one string per record, or an empty list
	 * when the name has none.
	 */
	private static List<String> getIPAddresses(InitialDirContext idc, String hostname) throws NamingException{
		List<String> ipAddresses = new ArrayList<String>();
		Attributes attrs = idc.getAttributes(hostname, ADDR_ATTRIBS);
		Attribute attr = attrs.get(ADDR_ATTRIB);
		if(attr != null){
			for(int i=0; i<attr.size(); i++){
					ipAddresses.add((String)attr.get(i));
			}
		}
		return ipAddresses;
	}
	
	/*
	 * Returns the path of the properties file for the LDAP connector.
	 */
	public static String getVSOLdapFile() {
		// The jboss.server.home.dir property wins over ch.dunes.install-path; null is returned
		// when neither is set.
		if (System.getProperty("jboss.server.home.dir") != null) {
			return FileHelper.appendToPath(System.getProperty("jboss.server.home.dir"), "/conf/ldap.properties");
		} else if (System.getProperty("ch.dunes.install-path") != null) {
			return FileHelper.appendToPath(
					System.getProperty("ch.dunes.install-path"),
							"app-server/server/vmo/conf/ldap.properties");
		}

		return null;
	}
	
	/**
	 * Returns an empty list when cfg is null or the parent has no sub-references. Errors for a
	 * single sub-domain are logged and skipped; only a failure to read the parent's attributes
	 * becomes an ADException.
	 */
	public static ArrayList<Domain> createAllSubDomains(ICredentials credentials, ServerConfiguration cfg, Domain parent, IPluginNotificationHandler notificationHandler, MSPluginFactory factory) throws ADException {
		ArrayList<Domain> domains = new ArrayList<Domain>();
		
		if(cfg == null) 
			return domains;		
		
		try 
		{
			DirContext context = parent.getContext(); 

			Attributes attribs = context.getAttributes("");
			Attribute subRefs = attribs.get(SUBREFS);
			
			if (subRefs == null) {
				log.info("There are no sub-domains");
				return domains;
			}
			
			int subRefsCount = subRefs.size();
            if (subRefsCount <= 0) {
                log.info("There are no sub-domains");
                return domains;
            }

			// The last three subrefs values are not treated as sub-domains. With 5 values only
			// indexes 0 and 1 are processed; with fewer than 3 the count goes negative and the
			// loop does not run.
			subRefsCount -=3; //skip the last three references
				
			for(int i=0; i< subRefsCount; i++)
			{
				Object obj = subRefs.get(i);

				String tmpLdapFullName = obj.toString();

				DirContext tmpContext = null;
					
				try {
					try 
					{
						// Each sub-domain gets its own cloned configuration whose LDAP base is the
						// referenced DN, so the parent's cfg is not altered.
						ServerConfiguration sdCfg = cfg.clone();
						sdCfg.setLdapBase(tmpLdapFullName);
						
						// The reference is turned into a name relative to the parent's namespace
						// before the lookup.
						tmpContext = (DirContext)parent.getContext().lookup(LdapUtil.convertToRDN(tmpLdapFullName, context.getNameInNamespace()));										
						
						domains.add(new Domain(
								credentials,
								parent.getFqId().createEntryId("ActiveDirectory", tmpContext.getNameInNamespace()), 
								sdCfg,
								tmpContext, 
								tmpContext.getAttributes(""),	
								parent, 
								notificationHandler,
								factory));									
					} catch (Exception e) {
						
						// The second attempt reuses whatever tmpContext the first attempt left. If
						// the lookup itself failed, tmpContext is null, this attempt throws, and
						// the DNS fallback below runs.
						ServerConfiguration sdCfg = cfg.clone();
						
						try 
						{
							sdCfg.setLdapBase(tmpLdapFullName);
							domains.add(new Domain(
								credentials,
								parent.getFqId().createEntryId("ActiveDirectory", tmpContext.getNameInNamespace()), 
								sdCfg,
								tmpContext, 
								tmpContext.getAttributes(""),	
								parent, 
								notificationHandler,
								factory));									
						}
						catch (Exception e1) {
							try {									
								// Fallback path: it resolves the DN as a DNS name, for example
								// "DC=emea,DC=corp,DC=local" becomes "emea.corp.local". It then
								// uses the first A record as host, or the DN itself when there is
								// none, and opens a fresh LDAP connection.
								InitialDirContext dnsContext = getDnsLookupContext(cfg, credentials);
								List<String> ipAddresses = getIPAddresses(dnsContext,
										getDomainNameForLdapName(tmpLdapFullName));										
								dnsContext.close();
									
								String subDomainIp = tmpLdapFullName;
								if (ipAddresses != null && ipAddresses.size() > 0)
									subDomainIp = ipAddresses.get(0);
									
								sdCfg.setHost(subDomainIp);																															
								sdCfg.setLdapBase(tmpLdapFullName);										
									
								tmpContext = getSubDomainLdapContext(sdCfg, credentials, tmpLdapFullName); 
									
								domains.add(new Domain(
										credentials,
										parent.getFqId().createEntryId("ActiveDirectory", tmpContext.getNameInNamespace()), 
										sdCfg,
										tmpContext, 
										tmpContext.getAttributes(""),	
										parent, 
										notificationHandler, 
										factory));
								} 
								catch (Exception e2) 
								{
									// A sub-domain that fails on all three paths is skipped with a
									// warning; the exception details are logged only at debug
									// level.
									log.warn("Can't get context of sub-domain:"+tmpLdapFullName);										
									log.debug(e2);
								}									
													
						}							
					}
				} catch (Exception e) {
					log.error("Can't connect to: " + tmpLdapFullName, e);
				}
				
			}
		}catch (AuthenticationException e) {
			// This handler must come before the NamingException handler because
			// AuthenticationException is a subclass of NamingException.
			log.fatal(MSPluginFactory.localErrorMessage.getResourceString("NO_RIGHTS_TO_CONNECT_TO_AD"));
			throw new ADException(MSPluginFactory.localErrorMessage.getResourceString("NO_RIGHTS_TO_CONNECT_TO_AD"), e);
		} catch (NamingException e) {
			log.fatal("createBaseOU --> ", e);
			throw new ADException(MSPluginFactory.localErrorMessage.getResourceString("LDAP_SERVER_NOT_RESPONDING"), e);
		}
		
		return domains;
	}
	
	
	private static String getDomainNameForLdapName(String tmpLdapFullName) 
	{
		// Only the uppercase "DC=" prefix is removed, and every comma becomes a dot, so
		// "DC=a,DC=b" gives "a.b".
		String result = tmpLdapFullName.replaceAll("DC=","");
		 result = result.replaceAll(",",".");
		return result;
	}

	/**
	 * Opens a connection with pp as the configuration, looks up the sub-domain DN through it, and
	 * closes that connecting context in the finally block whether or not the lookup succeeds.
	 */
	private static DirContext getSubDomainLdapContext(ServerConfiguration pp, ICredentials userCredentials, String tmpLdapFullName)
			throws NamingException, AuthenticationException, IOException {
		
		pp.setLdapBase(tmpLdapFullName);
		
		DirContext tmpContext = MSConnectionHelper.getLdapContext(pp, userCredentials);
		try {
			return (DirContext) tmpContext.lookup(tmpLdapFullName);
		} finally {
			tmpContext.close();
		}
	}
	
	/**
	 * Property keys for the plugin's directory settings: referral mode, URL, base, default domain,
	 * domain-controllers OU name and shared-session credentials.
	 */
	public static class ConstantPropertiesName {

		public static final String REFERAL_MODE = "ch.dunes.vso.sdk.microsoft.referal-mode";
		public static final String LDAP_URL = "ch.dunes.vso.sdk.microsoft.ldap-url";
		public static final String LDAP_BASE_NAME = "ch.dunes.vso.sdk.microsoft.ldap-base";
		public static final String DEFAULT_DOMAIN = "ch.dunes.vso.sdk.microsoft.default-domain";
		public static final String DOMAIN_CONTROLLERS_OU_NAME = "ch.dunes.vso.sdk.microsoft.ou.domaincontrollers.name";
		public static final String SHARED_SESSION = "ch.dunes.vso.sdk.microsoft.sharedsession";
		public static final String SHARED_SESSION_USERNAME = "ch.dunes.vso.sdk.microsoft.sharedsession.user";
		public static final String SHARED_SESSION_PASSWORD = "ch.dunes.vso.sdk.microsoft.sharedsession.password";		
		
	}

}
