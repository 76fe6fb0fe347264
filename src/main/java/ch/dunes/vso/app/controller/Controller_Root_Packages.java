/*
 * A viewer controller for the package view's server node that adds nothing to
 * DefaultViewerController.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.viewer.defaults.DefaultViewerController;
import ch.dunes.util.Localizator;

import javax.swing.ActionMap;

/**
 * The server behind the package view (its commands are the view's own menu).
 */
public class Controller_Root_Packages extends DefaultViewerController {

    public Controller_Root_Packages(Localizator localizator, ActionMap actionMap) {
        super(localizator, actionMap);
    }
}
