package ch.dunes.vso.app.controller;

import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.defaults.DefaultViewerController;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.util.Localizator;

import javax.swing.ActionMap;

/**
 * An inventory object: refresh (reloaded by id).
 */
public class Controller_FinderResult extends DefaultViewerController {

	protected final ServerDunesObject serverObject;

	public Controller_FinderResult(Localizator localizator, ActionMap actionMap, ServerDunesObject serverObject) {
		super(localizator, actionMap);
		this.serverObject = serverObject;
	}

	@Override
	protected Object[] getMenuEntries(Object object) {
		return actionMap == null ? null : actions(ViewerPane.CMD_REFRESH_SELECTED);
	}
}
