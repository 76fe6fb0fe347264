/*
 * Rights checks that accept null: a null server has no rights, and admin rights also grant edit.
 */
package ch.dunes.model.ar;

/**
 * Tells what the logged-in user may do on a server. An administrator may also edit.
 */
public class AccessRightsHelper {

	public static boolean canEdit(IAccessRights server) {
		return server != null && (server.hasEditRights() || server.hasAdminRights());
	}

	public static boolean canAdmin(IAccessRights server) {
		return server != null && server.hasAdminRights();
	}
}
