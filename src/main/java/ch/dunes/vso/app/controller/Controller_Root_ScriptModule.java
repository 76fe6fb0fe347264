/*
 * Registers a restore command in the view's action map and offers it above refresh in the server
 * node's context menu. When chosen, the command passes the node's server factory to
 * Action_RestoreScriptModule.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.defaults.DefaultViewerController;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.util.Localizator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;

/**
 * The server at the top of the action view: restore deleted actions, refresh.
 */
public class Controller_Root_ScriptModule extends DefaultViewerController {

    public static final String CMD_RESTORE = "cmd.action.restore";

    public Controller_Root_ScriptModule(Localizator localizator, ActionMap actionMap) {
        super(localizator, actionMap);
        // The action is put into the map in the constructor, so the key resolves before any menu
        // asks for it. Another controller that puts the same key later replaces it.
        actionMap.put(CMD_RESTORE, new AbstractAction(localizator.getResourceString("RESTORE_DELETED_ACTIONS")) {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                // getDataObject is read when the command fires, and at that point it must be a
                // ServerDunesObject whose factory is an IVSOFactoryClient; otherwise a
                // ClassCastException is thrown.
                Action_RestoreScriptModule.restoreScriptModule(getViewerPane(),
                        (IVSOFactoryClient) ((ServerDunesObject) getDataObject()).getFactory());
            }
        });
    }

    @Override
    protected Object[] getMenuEntries(Object object) {
        // Restore comes first, then a separator, then refresh.
        return actions(CMD_RESTORE, "sep", ViewerPane.CMD_REFRESH_SELECTED);
    }
}
