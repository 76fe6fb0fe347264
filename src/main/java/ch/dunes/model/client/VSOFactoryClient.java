package ch.dunes.model.client;

import javax.security.auth.login.LoginException;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.vso.sdk.api.IUserToken;

/**
 * The factory of one server for the logged-in user: hands each call to the server.
 */
public class VSOFactoryClient implements IVSOFactoryClient {
	private final IVSOFactory server;
	private final IUserToken token;
	private final ServerDunesObject serverObject;

	public VSOFactoryClient(IVSOFactory server, IUserToken token, String serverName) {
		this.server = server;
		this.token = token;
		this.serverObject = new ServerDunesObject(this, serverName);
	}

	@Override
	public void login() throws LoginException {
		server.login();
	}

	@Override
	public ServerDunesObject getServerObject() {
		return serverObject;
	}

	@Override
	public IUserToken getToken() {
		return token;
	}
}
