/*
 * Scripting entry point for querying Active Directory hosts. Each lookup first resolves a null
 * host to the factory's default host, then either searches that one host's directory or asks the
 * factory to search the whole domain tree. Domain controllers are found in two ways. One is by the
 * server name taken from the host's LDAP URL. The other is by reading the computers of the
 * organizational unit whose name comes from the host configuration, falling back to "Domain
 * Controllers".
 */
package ch.dunes.ad.object;

import ch.dunes.ad.object.interfaces.IComputer;
import ch.dunes.ad.object.interfaces.IOU;
import ch.dunes.common.plugin.MSPluginFactory;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.ScriptingFunction;
import ch.dunes.vso.sdk.api.ScriptingParameter;

import com.vmware.o11n.plugin.ad.model.AdHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ADSingleton {
	protected static final Logger log = Logger.getLogger(ADSingleton.class);

	private final MSPluginFactory factory;
	
	/**
	 * Needs a factory that is an MSPluginFactory; the constructor's cast throws ClassCastException
	 * for any other implementation.
	 */
	public static ADSingleton createScriptingSingleton(IPluginFactory factory) {
		return new ADSingleton(factory);
	}

	private ADSingleton(IPluginFactory factory) {
		this.factory = (MSPluginFactory) factory;
	}
	
	public List<Object> searchExactMatch(String type, String objectName, Long limit, AdHost adServer) {
		AdHost ad = assureAdHost(adServer);
		// The true flag asks for an exact name match, and limit is passed through unchanged, so a
		// null limit is handed to the directory as is.
		return ad.getActiveDirectory().search(type, objectName, true, limit);
	}
	
	public List<Object> search(String type, String query, AdHost adServer) {
		AdHost ad = assureAdHost(adServer);
		// Non-exact search capped by the plugin-wide per-server size limit rather than a
		// caller-supplied limit.
		return ad.getActiveDirectory().search(type, query, false, factory.getPluginOptions().getSearchSizeLimitPerServer());
	}
	
	@ScriptingFunction("Search recursively the whole domain tree of Active Directory for a certain type of objects.")
	public List<Object> searchRecursively(@ScriptingParameter("type") String type, 
			@ScriptingParameter("query") String query,
			@ScriptingParameter("adServer") AdHost adServer) {
		// Unlike the other lookups, the host is not defaulted here; adServer goes to the factory
		// as given, null included.
		return factory.findAllObjects(type, query, false, adServer);
	}
	
	public IComputer getComputerAD(String computerName, AdHost adServer) {
		AdHost ad = assureAdHost(adServer);
		return ad.getActiveDirectory().searchComputer(computerName);
	}
	
	@ScriptingFunction("Gets computers recursively for the whole domain tree")
	public List<IComputer> getComputerADRecursively(@ScriptingParameter("computerName") String computerName,
			@ScriptingParameter("adServer") AdHost adServer) {
		List<IComputer> result = new ArrayList<IComputer>();
		// "ComputerAD" matches Computer.getFinderType(), so every returned object is cast to
		// IComputer below.
		List<Object> allComputers = factory.findAllObjects("ComputerAD", computerName, false, adServer);
		for (Object object : allComputers) {
			result.add((IComputer)object);
		}
		return result;
	}
	
	public IComputer getDC(AdHost adServer) {
		AdHost host = assureAdHost(adServer);
		String ldapUrl = host.getHostConfiguration().getLdapUrl();
		String serverName = ldapUrl.substring(ldapUrl.indexOf('/') + 2, ldapUrl.indexOf(':', ldapUrl.indexOf('/')));
		IComputer domainController = getComputerAD(serverName, adServer);
		
		// Fallback: the first computer of the first matching domain-controller OU; if none is
		// found or any step throws, the error is logged and null is returned.
		if(domainController == null) {
			try {
				List<Object> ous = getAllOUsFromDomainController(host);
				IOU ou = (IOU) ous.get(0);
				
				if(ou.getComputers() != null && !ou.getComputers().isEmpty()) {
					domainController = ou.getComputers().get(0);
				}
			} catch(Exception e) {
				log.error("ActiveDirectory getDC => " + e.getMessage(), e);
			}
		}
		return domainController;
	}
	
	@ScriptingFunction("Retrieves all AD_Computer instances for the domain and all sub-domain Domain Controllers.")
	public List<IComputer> getAllDomainControllerComputers(AdHost adServer)  {
		List<IComputer> result = new ArrayList<IComputer>();
		
		final AdHost adHost = assureAdHost(adServer);
		
		// Throws RuntimeException when no OU matches; it is not caught here and reaches the script
		// caller.
		List<Object> ous = getAllOUsFromDomainControllerRecursively(adHost);
			
			for(Object obj: ous) {
				IOU organizationalUnit = (IOU) obj;
				List<IComputer> computers = organizationalUnit.getComputers();
				if(computers != null && !computers.isEmpty()) {
					result.addAll(computers);
				}
			}
		return result;
	}
	
	private List<Object> getAllOUsFromDomainController(AdHost adServer) {
		String domainControllersOUName = getDomainControllerOUName(adServer);
		
		// Exact-match search with a null limit on the single given host only.
		List<Object> ous = adServer.getActiveDirectory().search("OrganizationalUnit", domainControllersOUName, true, null);
		
		if(ous == null || ous.isEmpty()) {
			throw new RuntimeException("No OrganizationalUnit named " + domainControllersOUName + " found");
		}
		
		return ous;
	}

	private List<Object> getAllOUsFromDomainControllerRecursively(AdHost adServer) {
		String domainControllersOUName = getDomainControllerOUName(adServer);
		
		// Exact match (true) across the domain tree via the factory.
		List<Object> ous = factory.findAllObjects("OrganizationalUnit", domainControllersOUName, true, adServer);
		
		if(ous == null || ous.isEmpty()) {
			throw new RuntimeException("No OrganizationalUnit named " + domainControllersOUName + " found");
		}
		
		return ous;
	}
	
	private String getDomainControllerOUName(AdHost adServer) {
		String domainControllersOUName = adServer.getHostConfiguration().getDCNames();
		
		if(domainControllersOUName == null) {
			// Default used when the host configuration supplies no domain-controller OU name.
			domainControllersOUName = "Domain Controllers";
		}
		return domainControllersOUName;
	}
	
	private AdHost assureAdHost(AdHost adServer) {
		// A null host means the factory's default host, so every caller may pass null.
		if (adServer == null) {
			return factory.findDefaultHost();
		}
		
		return adServer;
	}
}
