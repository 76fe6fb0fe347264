/*
 * Sets the look and feel, creates the application with its version, then shows a login dialog on
 * the Swing event thread, filled in from stored preferences. After a successful login the host
 * list and user name are saved back and the main window is shown. A failed or cancelled login ends
 * the process.
 */
package ch.dunes.vso.app;

import javax.swing.SwingUtilities;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.application.ApplicationFrame;
import ch.dunes.util.DynamicInfo;
import ch.dunes.vso.plaf.VSOUIUtils;

/**
 * The desktop client's start: look and feel, application, login, then the main window.
 */
public class VSOClient {
	private static final String HOSTS = "LOGIN_HOSTS";
	private static final String USER = "LOGIN_USER";

	public static void main(String[] args) {
		VSOUIUtils.setVCONimbusLookAndFeel();
		final Application application = new Application("ch/dunes/vso/client", DynamicInfo.getApplicationVersion());
		SwingUtilities.invokeLater(() -> start(application));
	}

	private static void start(Application application) {
		VSOLoginDialog login = new VSOLoginDialog(null);
		String hosts = application.getPreference(HOSTS);
		if (hosts != null) {
			// Hosts are stored as a single preference separated by newlines and split back into an
			// array here.
			login.setHostList(hosts.split("\n"), null);
		}
		login.setUsername(application.getPreference(USER));
		login.setCancelable(true);
		login.setApplicationFrameFactory(serverObject -> {
			ApplicationFrame[] frame = new ApplicationFrame[1];
			// The factory is called off the event dispatch thread, so the frame is built on that
			// thread with invokeAndWait and handed back through the one-element array.
			SwingUtilities.invokeAndWait(() -> frame[0] = new ApplicationFrame(serverObject));
			return frame[0];
		});
		UIUtils.centerWindow(login);
		login.setVisible(true);
		// success is read right after setVisible, so setVisible must return only once the dialog
		// has closed.
		if (login.success()) {
			application.setPreference(HOSTS, String.join("\n", login.getHostList()));
			application.setPreference(USER, login.getUsername());
			login.getApplicationFrame().setVisible(true);
		} else {
			// A login that was cancelled or failed exits with status 0.
			System.exit(0);
		}
	}
}
