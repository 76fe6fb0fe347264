/*
 * A viewer controller for action modules whose context menu offers only the pane's refresh
 * command.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.defaults.DefaultViewerController;
import ch.dunes.util.Localizator;

import javax.swing.ActionMap;

/**
 * A module of actions: refresh.
 */
public class Controller_ScriptModuleCategory extends DefaultViewerController {

    public Controller_ScriptModuleCategory(Localizator localizator, ActionMap actionMap) {
        super(localizator, actionMap);
    }

    @Override
    protected Object[] getMenuEntries(Object object) {
        // The refresh entry comes from the action map by key, so it is whatever action the pane
        // registered there.
        return actions(ViewerPane.CMD_REFRESH_SELECTED);
    }
}
