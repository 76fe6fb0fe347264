/*
 * A viewer controller for a plug-in node whose context menu offers only refresh, when an action
 * map is present.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.defaults.DefaultViewerController;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.util.Localizator;

import javax.swing.ActionMap;

/**
 * A plug-in at the top of the inventory: refresh (the plug-in reads its objects again).
 */
public class Controller_ModuleInfo extends DefaultViewerController {

    public Controller_ModuleInfo(Localizator localizator, ActionMap actionMap, ServerDunesObject serverObject) {
        super(localizator, actionMap);
    }

    @Override
    protected Object[] getMenuEntries(Object object) {
        // With no action map there is no menu, so nothing can be looked up by key.
        return actionMap == null ? null : actions(ViewerPane.CMD_REFRESH_SELECTED);
    }
}
