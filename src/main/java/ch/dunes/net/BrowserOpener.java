/*
 * Hands a URL to the desktop's default browser through java.awt.Desktop.
 */
package ch.dunes.net;

import java.awt.Desktop;
import java.net.URI;

public class BrowserOpener {

	/**
	 * Opens the URL in the system's browser; throws when there is none.
	 */
	public static void openUrl(String url) throws Exception {
		// isDesktopSupported is tested first because getDesktop throws when the platform has no
		// desktop support.
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			throw new UnsupportedOperationException("No browser to open " + url);
		}
		Desktop.getDesktop().browse(new URI(url));
	}
}
