/*
 * Runs the same file choice, upload and package-view refresh as Action_ImportPackage, with no
 * conversion of the files on the client side.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.model.ServerDunesObject;

/**
 * Imports package files of an earlier version: the server reads one package format, so this is
 * the package import.
 */
public class Action_importOldPackages {

    public static void importPackage(ViewerPane viewerPane, ServerDunesObject serverObject) {
        Action_ImportPackage.importPackage(viewerPane, serverObject);
    }
}
