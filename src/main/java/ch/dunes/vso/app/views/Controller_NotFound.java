/*
 * Viewer controller for objects that are no longer found; it passes null for both base constructor
 * arguments.
 */
package ch.dunes.vso.app.views;

import ch.dunes.gui.viewer.defaults.DefaultViewerController;

/**
 * An inventory object that its plug-in no longer finds: the inspector names it; no commands.
 */
public class Controller_NotFound extends DefaultViewerController {

	public Controller_NotFound() {
		super(null, null);
	}
}
