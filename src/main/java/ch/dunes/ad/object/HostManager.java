/*
 * Gives scripts lookups of Active Directory hosts, passing each call on to the host repository of
 * the plugin factory it was created with.
 */
package ch.dunes.ad.object;

import ch.dunes.common.plugin.MSPluginFactory;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.ScriptingFunction;

import com.vmware.o11n.plugin.ad.model.AdHost;

import java.util.Collection;

import org.apache.log4j.Logger;

public class HostManager {

	private MSPluginFactory factory;

	protected static Logger log = Logger.getLogger(HostManager.class);

	private HostManager(MSPluginFactory aFactory) {
		factory = aFactory;
	}

	/**
	 * The given factory must be an MSPluginFactory; any other implementation fails the cast with
	 * ClassCastException.
	 */
	public static HostManager createScriptingSingleton(IPluginFactory aFactory) {
		return new HostManager((MSPluginFactory) aFactory);
	}

	@ScriptingFunction("Return Active Directory hosts by it's configuration id.")
	public AdHost findHost(String cfgId) {
		return factory.getHostRepository().findHost(cfgId);
	}

	@ScriptingFunction("Return all Active Directory hosts.")
	public Collection<AdHost> findAllHosts(String cfgId) {
		return factory.getHostRepository().findAllHosts();
	}

}
