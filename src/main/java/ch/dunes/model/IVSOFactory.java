package ch.dunes.model;

import javax.security.auth.login.LoginException;

/**
 * The server's factory: the calls that the client makes on the server.
 */
public interface IVSOFactory {

	/**
	 * Checks the credentials that come with the call; a refusal is a LoginException whose message
	 * reads "[code]text".
	 */
	void login() throws LoginException;
}
