/*
 * A viewer controller for configuration element categories whose context menu holds only the
 * pane's refresh command.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.defaults.DefaultViewerController;
import ch.dunes.util.Localizator;

import java.util.concurrent.ExecutorService;

import javax.swing.ActionMap;

/**
 * A configuration element category: refresh.
 */
public class Controller_ConfigurationElementCategory extends DefaultViewerController {

    public Controller_ConfigurationElementCategory(Localizator localizator, ActionMap actionMap, ExecutorService service) {
        super(localizator, actionMap);
    }

    @Override
    protected Object[] getMenuEntries(Object object) {
        // actions looks the entries up in the shared action map by key, so the refresh entry is
        // whatever action the pane registered under that key.
        return actions(ViewerPane.CMD_REFRESH_SELECTED);
    }
}
