/*
 * A viewer controller for configuration elements that keeps DefaultViewerController's behaviour,
 * passing only the localizator and the action map to it.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.viewer.defaults.DefaultViewerController;
import ch.dunes.util.Localizator;

import java.util.concurrent.ExecutorService;

import javax.swing.ActionMap;

/**
 * A configuration element (its commands come with the configuration editor, which is not in the program).
 */
public class Controller_ConfigurationElement extends DefaultViewerController {

    public Controller_ConfigurationElement(Localizator localizator, ActionMap actionMap, ExecutorService service) {
        super(localizator, actionMap);
    }
}
