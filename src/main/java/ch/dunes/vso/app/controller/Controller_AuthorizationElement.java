/*
 * A viewer controller for authorization elements that adds nothing to DefaultViewerController and
 * passes only the localizator and the action map on.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.viewer.defaults.DefaultViewerController;
import ch.dunes.util.Localizator;

import java.util.concurrent.ExecutorService;

import javax.swing.ActionMap;

/**
 * An authorization element of the authorization view.
 */
public class Controller_AuthorizationElement extends DefaultViewerController {

    public Controller_AuthorizationElement(Localizator localizator, ActionMap actionMap, ExecutorService service) {
        super(localizator, actionMap);
    }
}
