/*
 * Everything runs in order on the calling thread: credentials dialog, remote login, package
 * listing, package chooser, remote export, local import, and view refresh. Each step needs the
 * result of the one before it.
 */
package ch.dunes.vso.app.synch;

import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.pkg.Package;
import ch.dunes.util.UserToken;
import ch.dunes.util.network.IPHelper;
import ch.dunes.vso.app.VSOClientAuthService;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Copies a package from another server: asks for that server and a user, logs in there, lets the
 * user choose one of its packages and imports it into this server.
 */
public class SynchronizerHelper {

	public static void getRemotePackage(ViewerPane viewerPane, IVSOFactoryClient factory) {
		JTextField host = new JTextField();
		JTextField user = new JTextField();
		JPasswordField password = new JPasswordField();
		Object[] fields = { viewerPane.getResourceString("HOST_FIELD"), host, viewerPane.getResourceString("USERNAME_FIELD"), user,
				viewerPane.getResourceString("PASSWORD_FIELD"), password };
		String title = viewerPane.getResourceString("GET_REMOTE_PACKAGE");
		// Cancel or closing the dialog ends the method here, before any server is contacted.
		if (JOptionPane.showConfirmDialog(viewerPane, fields, title, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return;
		}
		try {
			// Element 0 is used as the host and element 1 as the port, both passed on as strings.
			String[] hostAndPort = IPHelper.parseHostAndPort(host.getText().trim());
			IVSOFactoryClient remote = new VSOClientAuthService(hostAndPort[0], hostAndPort[1],
					new UserToken(user.getText().trim(), password.getPassword())).login();
			// The remote package list is fetched once, and the chooser labels each package by its
			// toString.
			Object[] packages = remote.getServerObject().getAllPackages().toArray();
			Object chosen = JOptionPane.showInputDialog(viewerPane, viewerPane.getResourceString("NAME_FIELD"), title,
					JOptionPane.QUESTION_MESSAGE, null, packages, null);
			if (chosen != null) {
				// The remote server exports the chosen package and the local factory imports the
				// result. The "package" view is then invalidated so it shows the new package.
				factory.importPackage(remote.exportPackage(((Package) chosen).getId()));
				viewerPane.invalidateViewer("package");
			}
		} catch (Exception e) {
			// Any exception from parsing, login, listing, export or import goes to the viewer's
			// error handler, so none of them propagates to the caller.
			viewerPane.errorHandler(e);
		}
	}
}
