/*
 * Shows a modal error dialog over the focused window when a workflow run cannot be started. The
 * header carries the user's name, the body carries the server exception's message, and the dialog
 * has one Continue button.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.UIUtils;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;
import ch.dunes.vso.sdk.api.IUserToken;

/**
 * Tells the user that the server refused or failed to start a run.
 */
public class ExecutionExceptionHandler {

    private static final Localizator _localizator = new Localizator(ExecutionExceptionHandler.class.getClassLoader(),
            "ch/dunes/vso/app/resources/VSO");

    public static void handleException(DunesServerException e, IUserToken userToken) {
        // A null token gives an empty name instead of a NullPointerException, so the header can
        // still be formatted.
        String user = userToken == null ? "" : userToken.getUsername();
        DunesDialog2.runErrorDialog(UIUtils.getFocusedWindow(), _localizator.getResourceString("WORKFLOW_START_FAILED_TITLE"),
                _localizator.getResourceString("WORKFLOW_START_FAILED_HEADER", new Object[] { user }),
                String.valueOf(e.getMessage()), new String[] { _localizator.getResourceString("CONTINUE") }, new int[] { -1 });
    }
}
