/*
 * Asks the user for a name, creates an authorization element with it through the server factory,
 * and refreshes the authorization view.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.model.ServerDunesObject;

import javax.swing.JOptionPane;

/**
 * Adds an authorization element on the server under the name that the user types (the server
 * lets administrators only); the authorization view shows it.
 */
public class Action_NewAuthorizationElement {

    public static void addAuthorizationElement(ViewerPane viewerPane, ServerDunesObject serverObject) {
        String name = JOptionPane.showInputDialog(viewerPane, viewerPane.getResourceString("NAME_FIELD"),
                viewerPane.getResourceString("ADD_AUTHORIZATION_ELEMENT"), JOptionPane.QUESTION_MESSAGE);
        // Cancelling gives null, and a blank name is ignored. Other names are trimmed, so "
        // admins " is sent as "admins".
        if (name == null || name.trim().isEmpty()) {
            return;
        }
        try {
            serverObject.getFactory().createAuthorizationElement(name.trim());
            // Refreshes only after the server has accepted the element; a refusal or failure goes
            // to the pane's error handler, and the view is left as it was.
            viewerPane.invalidateViewer("authorization");
        } catch (Exception e) {
            viewerPane.errorHandler(e);
        }
    }
}
