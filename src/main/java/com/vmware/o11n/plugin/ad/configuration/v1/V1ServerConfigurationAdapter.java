/*
 * Reads the old plug-in's properties file through SDKHelper and maps it onto a new
 * ServerConfiguration. The LDAP URL is split into host, port and SSL flag, plain keys are copied
 * across, and the shared-session password is decrypted. removeV1Configuration then deletes the
 * file or moves it aside. The adapter keeps no state between these calls.
 */
package com.vmware.o11n.plugin.ad.configuration.v1;

import ch.dunes.util.EncryptHelper;
import ch.dunes.vso.sdk.helper.SDKHelper;

import com.vmware.o11n.plugin.ad.configuration.ServerConfiguration;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for retrieving the V1 Active Directory server configuration 
 * and converting it to the current server configuration representation.
 */
public class V1ServerConfigurationAdapter {
	
	/**
	 * Both the file path and the loaded properties are looked up by this name, so all three
	 * methods act on the same file.
	 */
	private static final String ADV1_PLUGIN_NAME = "AD";

	private static final Logger log = LoggerFactory.getLogger(V1ServerConfigurationAdapter.class);
	
	/**
	 * Check whether old Active Directory configuration exists.
	 * 
	 * @return	true, if V1 Active Directory configuration exists
	 */
	public boolean existsConfigurationV1(){
		// Checks only that the file exists; it is not read or parsed here.
		String path =  SDKHelper.getConfigurationPathForPluginName(ADV1_PLUGIN_NAME);
		File configFile = new File(path);
		if(! configFile.exists() ){
			return false;
		}else{
			return true;
		}
	}

	/**
	 * Loads server configuration from old configuration file and transforms it into
	 * new server configuration representation.
	 * @return	new ServerConfiguration; or null if no V1 configuration could be loaded
	 */
	public ServerConfiguration migrateConfigurationV1(){
		Properties v1Cfg = null;
		try {
			v1Cfg = SDKHelper.loadPropertiesForPluginName(ADV1_PLUGIN_NAME);
		} catch (IOException e) {
			// The exception is dropped and v1Cfg stays null, so this ends as a null result.
			log.error("Unable to migrate Active Direcotyr configuration.");
		}
		// A missing, unreadable or empty file all give the same null result.
		if( (null == v1Cfg) || v1Cfg.isEmpty() ){
			return null;
		}
		
		ServerConfiguration cfg = new ServerConfiguration();
		
		String ldapUrl = v1Cfg.getProperty("ch.dunes.vso.sdk.microsoft.ldap-url");
		URI url;
		try {
			// A malformed URL fails the migration with an unchecked exception rather than a null
			// result.
			url = new URI(ldapUrl);
		} catch (URISyntaxException e) {
			throw new RuntimeException("Configured Active Directory url is not valid - " +ldapUrl );
		}
		cfg.setHost(url.getHost());
		// URI.getPort returns -1 when the URL names no port, and that value is stored unchanged.
		cfg.setPort(url.getPort());
		// Any scheme other than "ldaps", in any case, turns SSL off.
		cfg.setUseSSL(url.getScheme().equalsIgnoreCase("ldaps"));
		
		// Keys absent from the file leave these fields null, because Properties.getProperty
		// returns null for them.
		cfg.setLdapBase(v1Cfg.getProperty("ch.dunes.vso.sdk.microsoft.ldap-base"));
		cfg.setDefaultDomain(v1Cfg.getProperty("ch.dunes.vso.sdk.microsoft.default-domain"));
		cfg.setReferalMode(v1Cfg.getProperty("ch.dunes.vso.sdk.microsoft.referal-mode"));
		cfg.setDcNames(v1Cfg.getProperty("ch.dunes.vso.sdk.microsoft.ou.domaincontrollers.name"));

		String sharedSession = v1Cfg.getProperty("ch.dunes.vso.sdk.microsoft.sharedsession");
		// Shared user and password are read only when the flag is present. Boolean.valueOf gives
		// true only for "true", ignoring case.
		if(sharedSession != null && !sharedSession.isEmpty() ){
			cfg.setUseSharedSession(Boolean.valueOf(sharedSession));
			
			cfg.setSharedUserName(v1Cfg.getProperty("ch.dunes.vso.sdk.microsoft.sharedsession.user"));
			
			String sharedPassword = v1Cfg.getProperty("ch.dunes.vso.sdk.microsoft.sharedsession.password");
			if( sharedPassword != null && !sharedPassword.isEmpty() ){
				// The V1 file keeps the password encrypted; the new configuration holds it
				// decrypted.
				sharedPassword = EncryptHelper.decrypt(sharedPassword);
			}
			// An empty password is stored as it is and a missing one as null; only a non-empty
			// value is decrypted.
			cfg.setSharedUserPassword(sharedPassword);
		}
		
		// Always on for migrated configurations, whatever the V1 file contained.
		cfg.setSubDomainAutoConnect(true);
		
		return cfg;
	}
	
	/**
	 * Deletes old configuration.
	 * @param	createBackup	if true old configuration is renamed to filename.migrated, otherwise it is deleted
	 */
	public static void removeV1Configuration(boolean createBackup){
		// Static, unlike the other two methods, so it needs no adapter instance; the path comes
		// from the same plug-in name.
		String cfgFileName =  SDKHelper.getConfigurationPathForPluginName(ADV1_PLUGIN_NAME);
		
		File file = new File(cfgFileName);
		// Does nothing if the path is missing, is not a regular file, or is not writable.
		if( file.exists() && file.isFile() && file.canWrite() ){
			if( createBackup ){
				// The backup sits beside the original with ".migrated" appended, so AD.properties
				// becomes AD.properties.migrated, as the plug-in test checks after startup.
				file.renameTo(new File(cfgFileName + ".migrated"));
			}else{
				file.delete();
			}
		}
	}
	
}
