/*
 * A viewer controller for packages that keeps DefaultViewerController's behaviour, passing on only
 * the localizator and the action map.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.viewer.defaults.DefaultViewerController;
import ch.dunes.util.Localizator;

import java.util.concurrent.ExecutorService;

import javax.swing.ActionMap;

/**
 * A package of the package view.
 */
public class Controller_DunesPackage extends DefaultViewerController {

    public Controller_DunesPackage(Localizator localizator, ActionMap actionMap, ExecutorService service) {
        super(localizator, actionMap);
    }
}
