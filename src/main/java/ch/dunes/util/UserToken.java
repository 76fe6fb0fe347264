/*
 * Holds a user name and password, handed to login code as an IUserToken. The array given is stored
 * as is, so any later change the caller makes to it shows through getPassword.
 */
package ch.dunes.util;

import ch.dunes.vso.sdk.api.IUserToken;

/**
 * A user name and password, handed to the server on login.
 */
public class UserToken implements IUserToken {
	private static final long serialVersionUID = 1L;
	private final String username;
	private final char[] password;

	public UserToken(String username, char[] password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public char[] getPassword() {
		return password;
	}
}
