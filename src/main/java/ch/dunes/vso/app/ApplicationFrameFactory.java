/*
 * The login flow calls this hook with the logged-in server object to get the main window. It may
 * throw to report that the window could not be built.
 */
package ch.dunes.vso.app;

import ch.dunes.gui.application.ApplicationFrame;
import ch.dunes.model.ServerDunesObject;

/**
 * Builds the main window once the login has succeeded; called off the event dispatch thread.
 */
public interface ApplicationFrameFactory {

	ApplicationFrame createFrame(ServerDunesObject serverObject) throws Exception;
}
