// Stand-in for the server's REST client library: a user name and password for a session.
package com.vmware.o11n.sdk.rest.client.authentication;

public class UsernamePasswordAuthentication {
	private final String username;
	private final String password;

	public UsernamePasswordAuthentication(String username, String password) {
		this.username = username;
		this.password = password;
	}
}
