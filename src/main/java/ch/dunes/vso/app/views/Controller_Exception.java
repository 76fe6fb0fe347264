/*
 * Viewer controller for error objects; it passes null for both arguments of its base constructor.
 */
package ch.dunes.vso.app.views;

import ch.dunes.gui.viewer.defaults.DefaultViewerController;

/**
 * An error in the inventory: the inspector shows its message; no commands.
 */
public class Controller_Exception extends DefaultViewerController {

	public Controller_Exception() {
		super(null, null);
	}
}
