/*
 * Plain holder of a bind user name and password; the user name can be replaced after construction,
 * the password cannot.
 */
package ch.dunes.common.object;

import ch.dunes.common.object.interfaces.ICredentials;

public class Credentials implements ICredentials {
	private String username;
	private final String password;

	public Credentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}
}
