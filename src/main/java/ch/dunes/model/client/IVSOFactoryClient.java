/*
 * Adds two things to the factory calls: the root server object and the user token that a client
 * session holds.
 */
package ch.dunes.model.client;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.vso.sdk.api.IUserToken;

/**
 * The client's view of one server's factory, for the logged-in user.
 */
public interface IVSOFactoryClient extends IVSOFactory {

	ServerDunesObject getServerObject();

	IUserToken getToken();
}
