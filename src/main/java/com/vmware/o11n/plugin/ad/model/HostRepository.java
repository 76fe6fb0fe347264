/*
 * Keeps the connected hosts in a concurrent map keyed by each host's configuration id, so lookups,
 * additions and removals can come from several threads.
 */
package com.vmware.o11n.plugin.ad.model;

import java.util.Collection;
import java.util.concurrent.ConcurrentMap;

import org.jboss.netty.util.internal.ConcurrentHashMap;

/**
 * Maintains current state of connected Active Directory servers.
 */
public class HostRepository {
	// keyed by configuration id
	ConcurrentMap<String,AdHost> hosts = new ConcurrentHashMap<String, AdHost>();
	
	public AdHost findHost(String cfgId){
		if ( cfgId == null ) { return null; }
		
		return hosts.get(cfgId);
	}

	public Collection<AdHost> findAllHosts() {
		// Returns the map's live view, so it reflects hosts added or removed after the call.
		return hosts.values();
	}

	public void add(AdHost adHost) {
		if ( adHost == null ) { throw new IllegalArgumentException("Active Directory server can not be null."); }
		
		// A host whose configuration id is already present replaces the earlier one, and the
		// replaced host is not closed here.
		hosts.put( adHost.getHostConfiguration().getId(), adHost );
	}

	public void remove(String cfgId) {
		if ( cfgId == null ) { throw new IllegalArgumentException("Configuration id can not be null."); }
		
		// Only drops the entry; it does not call closeContext on the removed host.
		hosts.remove( cfgId );
	}

}
