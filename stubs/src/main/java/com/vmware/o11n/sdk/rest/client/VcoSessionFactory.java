// Stand-in for the server's REST client library: makes sessions on the server's REST API.
package com.vmware.o11n.sdk.rest.client;

import com.vmware.o11n.sdk.rest.client.authentication.UsernamePasswordAuthentication;

public interface VcoSessionFactory {

	VcoSession newSession(UsernamePasswordAuthentication authentication);
}
