/*
 * Sends the localized loading status to a progress listener as the client is prepared for its
 * server.
 */
package ch.dunes.vso.app;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.util.Localizator;

/**
 * Prepares the client for the server it logged in to, before the main window is built.
 */
public class InitialLoader {
	private static Localizator _localizator = new Localizator(InitialLoader.class.getClassLoader(),
			"ch/dunes/vso/app/resources/VSO");

	public static void initializeApplication(IVSOFactoryClient factory, ProgressListener listener) {
		// The listener must not be null. When the bundle lacks the key, the text shown is the key
		// itself.
		listener.updateStatus(_localizator.getResourceString("LOADING_APPLICATION"));
	}
}
