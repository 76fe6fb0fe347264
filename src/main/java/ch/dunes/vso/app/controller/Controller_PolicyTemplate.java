/*
 * A viewer controller for policy templates that keeps DefaultViewerController's behaviour, passing
 * only the localizator and the action map on.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.viewer.defaults.DefaultViewerController;
import ch.dunes.util.Localizator;

import java.util.concurrent.ExecutorService;

import javax.swing.ActionMap;

/**
 * A policy template.
 */
public class Controller_PolicyTemplate extends DefaultViewerController {

    public Controller_PolicyTemplate(Localizator localizator, ActionMap actionMap, ExecutorService service) {
        super(localizator, actionMap);
    }
}
