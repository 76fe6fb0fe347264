/*
 * Holds the settings for one LDAP directory server as a mutable bean: host, port, search base, SSL
 * flag, shared-session credentials, domain controller names, referral mode and a table of
 * free-form custom properties. getLdapUrl builds the connection URL from the SSL flag, host and
 * port. clone goes through a private copy constructor, so each copy gets its own properties table
 * and later custom-property edits on one side do not reach the other. equals and hashCode both
 * cover all thirteen fields, including the custom properties, so they stay consistent with each
 * other.
 */
package com.vmware.o11n.plugin.ad.configuration;

import java.util.Properties;

/**
 * Used to hold Active Directory server-related configuration.
 */
public class ServerConfiguration {

	private String id;
	
	private String host;

	private int port;
	
	private String ldapBase;
	
	private boolean useSSL;
	
	private String defaultDomain;
	
	private boolean useSharedSession;
	
	private String sharedUserName;
	
	private String sharedSessionPassword;
	
	private boolean subDomainAutoConnect;
	
	private String dcNames;
	
	private String referalMode;
	
	/**
	 * Both constructors create this table, so it is never null; keys and values are strings, and
	 * entries are changed only through setCustomProperty.
	 */
	private final Properties customProperties;
	
	public ServerConfiguration(){
		customProperties = new Properties();
	}
	
	/**
	 * Copies every scalar field straight across; only the properties table needs a fresh instance,
	 * because strings and primitives cannot be changed through the copy.
	 */
	private ServerConfiguration(ServerConfiguration src){
		this.id = src.id;
		this.host = src.host;
		this.port = src.port;
		this.ldapBase = src.ldapBase;
		this.useSSL = src.useSSL;
		this.defaultDomain = src.defaultDomain;
		this.useSharedSession = src.useSharedSession;
		this.sharedUserName = src.sharedUserName;
		this.sharedSessionPassword = src.sharedSessionPassword;
		this.dcNames = src.dcNames;
		this.referalMode = src.referalMode;
		this.subDomainAutoConnect = src.subDomainAutoConnect;
		// The copy holds the source's properties in a table of its own.
		this.customProperties = new Properties();
		this.customProperties.putAll(src.customProperties);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLdapBase() {
		return ldapBase;
	}

	public void setLdapBase(String ldapBase) {
		this.ldapBase = ldapBase;
	}

	public String getDefaultDomain() {
		return defaultDomain;
	}

	public void setDefaultDomain(String defaultDomain) {
		this.defaultDomain = defaultDomain;
	}

	public boolean getUseSharedSession() {
		return useSharedSession;
	}

	public void setUseSharedSession(boolean useSharedSession) {
		this.useSharedSession = useSharedSession;
	}

	public String getSharedUserName() {
		return sharedUserName;
	}

	public void setSharedUserName(String sharedUserName) {
		this.sharedUserName = sharedUserName;
	}

	/**
	 * The getter and setter use the name sharedUserPassword, but they read and write the
	 * sharedSessionPassword field, which equals and hashCode compare under that name.
	 */
	public String getSharedUserPassword() {
		return sharedSessionPassword;
	}

	public void setSharedUserPassword(String sharedUserPassword) {
		this.sharedSessionPassword = sharedUserPassword;
	}
	

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public boolean getUseSSL() {
		return useSSL;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getHost() {
		return host;
	}
	
	public String getDCNames(){
		return dcNames;
	}
	
	public void setDcNames(String dcNames){
		this.dcNames = dcNames;
	}
	
	public void setReferalMode(String mode){
		this.referalMode = mode;
	}
	
	public String getReferalMode(){
		return referalMode;
	}
	
	public String getLdapUrl(){
		return (useSSL ? "ldaps" : "ldap" ) + "://" + host + ":" + port;
	}
	
	/**
	 * Returns null when the key has no entry.
	 */
	public String getCustomProperty(String key){
		return customProperties.getProperty(key);
	}
	
	/**
	 * Returns defaultValue instead of null when the key has no entry.
	 */
	public String getCustomProperty(String key, String defaultValue){
		return customProperties.getProperty(key, defaultValue);
	}
	
	/**
	 * Passing null as the value deletes the entry, and a null key is ignored; neither case reaches
	 * the Properties table, which cannot store nulls.
	 */
	public void setCustomProperty(String key, String value){
		removeOrUpdate(customProperties, key, value);
	}
	
	/**
	 * Looks only at the custom properties, so a configuration with host, port and id set but no
	 * custom entries still reports true.
	 */
	public boolean isEmpty() {
		return customProperties.isEmpty();
	}
	
	
	@Override
	public ServerConfiguration clone(){
		return new ServerConfiguration(this);
	}
	
	private void removeOrUpdate(Properties properties, String key, String value) {
		if ( key == null ) { return; }
		if ( value == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}
	}
	

	public boolean isSubDomainAutoConnect() {
		return subDomainAutoConnect;
	}

	public void setSubDomainAutoConnect(boolean subDomainAutoConnect) {
		this.subDomainAutoConnect = subDomainAutoConnect;
	}

	@Override
	public int hashCode() {
		// Folds each field into the result with the usual multiply-by-31 step, in the same field
		// order that equals checks.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((customProperties == null) ? 0 : customProperties.hashCode());
		result = prime * result
				+ ((dcNames == null) ? 0 : dcNames.hashCode());
		result = prime
				* result
				+ ((defaultDomain == null) ? 0 : defaultDomain.hashCode());
		result = prime * result + ((host == null) ? 0 : host.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((ldapBase == null) ? 0 : ldapBase.hashCode());
		result = prime * result + port;
		result = prime * result
				+ ((referalMode == null) ? 0 : referalMode.hashCode());
		result = prime
				* result
				+ ((sharedSessionPassword == null) ? 0 : sharedSessionPassword
						.hashCode());
		result = prime * result
				+ ((sharedUserName == null) ? 0 : sharedUserName.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (subDomainAutoConnect ? 1231 : 1237);
		result = prime * result + (useSSL ? 1231 : 1237);
		result = prime * result + (useSharedSession ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so an instance of a subclass never equals a plain
		// ServerConfiguration, even with the same field values.
		if (getClass() != obj.getClass())
			return false;
		ServerConfiguration other = (ServerConfiguration) obj;
		if (customProperties == null) {
			if (other.customProperties != null)
				return false;
		} else if (!customProperties.equals(other.customProperties))
			return false;
		if (dcNames == null) {
			if (other.dcNames != null)
				return false;
		} else if (!dcNames.equals(other.dcNames))
			return false;
		if (defaultDomain == null) {
			if (other.defaultDomain != null)
				return false;
		} else if (!defaultDomain.equals(other.defaultDomain))
			return false;
		if (host == null) {
			if (other.host != null)
				return false;
		} else if (!host.equals(other.host))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (ldapBase == null) {
			if (other.ldapBase != null)
				return false;
		} else if (!ldapBase.equals(other.ldapBase))
			return false;
		if (port != other.port)
			return false;
		if (referalMode == null) {
			if (other.referalMode != null)
				return false;
		} else if (!referalMode.equals(other.referalMode))
			return false;
		if (sharedSessionPassword == null) {
			if (other.sharedSessionPassword != null)
				return false;
		} else if (!sharedSessionPassword.equals(other.sharedSessionPassword))
			return false;
		if (sharedUserName == null) {
			if (other.sharedUserName != null)
				return false;
		} else if (!sharedUserName.equals(other.sharedUserName))
			return false;
		if (subDomainAutoConnect != other.subDomainAutoConnect)
			return false;
		if (useSSL != other.useSSL)
			return false;
		if (useSharedSession != other.useSharedSession)
			return false;
		return true;
	}

}
