/*
 * ServerDunesObject implements this by asking its factory on every call.
 */
package ch.dunes.model.ar;

/**
 * The rights of the logged-in user on a server, as the server hands them over.
 */
public interface IAccessRights {

	boolean hasEditRights();

	boolean hasAdminRights();
}
