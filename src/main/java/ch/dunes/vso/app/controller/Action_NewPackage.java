/*
 * Asks the user for a name, creates a package with it through the server factory, and refreshes
 * the package view.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.model.ServerDunesObject;

import javax.swing.JOptionPane;

/**
 * Creates an empty package on the server under the name that the user types; the package view
 * shows it.
 */
public class Action_NewPackage {

    public static void addPackage(ViewerPane viewerPane, ServerDunesObject serverObject) {
        String name = JOptionPane.showInputDialog(viewerPane, viewerPane.getResourceString("NAME_FIELD"),
                viewerPane.getResourceString("ADD_PACKAGE"), JOptionPane.QUESTION_MESSAGE);
        // Cancelling gives null, and a blank name is ignored. Other names are trimmed before they
        // are sent, so "  pkg " becomes "pkg".
        if (name == null || name.trim().isEmpty()) {
            return;
        }
        try {
            serverObject.getFactory().createPackage(name.trim());
            // Refreshes only after the create succeeds; any failure goes to the pane's error
            // handler instead.
            viewerPane.invalidateViewer("package");
        } catch (Exception e) {
            viewerPane.errorHandler(e);
        }
    }
}
