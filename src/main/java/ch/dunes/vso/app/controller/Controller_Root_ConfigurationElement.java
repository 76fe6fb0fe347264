/*
 * A viewer controller for the server node of the configuration view whose context menu offers only
 * the pane's refresh command.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.defaults.DefaultViewerController;
import ch.dunes.util.Localizator;

import javax.swing.ActionMap;

/**
 * The server at the top of the configuration view: refresh.
 */
public class Controller_Root_ConfigurationElement extends DefaultViewerController {

    public Controller_Root_ConfigurationElement(Localizator localizator, ActionMap actionMap) {
        super(localizator, actionMap);
    }

    @Override
    protected Object[] getMenuEntries(Object object) {
        // The menu is rebuilt from the action map on every request, so it always holds the current
        // refresh action.
        return actions(ViewerPane.CMD_REFRESH_SELECTED);
    }
}
