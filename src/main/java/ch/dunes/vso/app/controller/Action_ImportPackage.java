/*
 * Lets the user pick one or more files, sends the bytes of each file to the server's importPackage
 * in turn, then refreshes the package view.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.model.ServerDunesObject;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;

/**
 * Sends the package files that the user chooses to the server, which stores their packages; the
 * package view shows them.
 */
public class Action_ImportPackage {

    public static void importPackage(ViewerPane viewerPane, ServerDunesObject serverObject) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(viewerPane.getResourceString("IMPORT_PACKAGE"));
        chooser.setMultiSelectionEnabled(true);
        // Cancelling or closing the chooser returns without contacting the server or refreshing.
        if (chooser.showOpenDialog(viewerPane) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            // The first file that fails stops the loop and goes to the pane's error handler; files
            // imported before it stay imported.
            for (File file : chooser.getSelectedFiles()) {
                serverObject.getFactory().importPackage(Files.readAllBytes(file.toPath()));
            }
        } catch (Exception e) {
            viewerPane.errorHandler(e);
        }
        // Runs even after a failure, so the view shows whatever did get imported.
        viewerPane.invalidateViewer("package");
    }
}
