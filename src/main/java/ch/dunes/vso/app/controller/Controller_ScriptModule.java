/*
 * A viewer controller for actions that keeps DefaultViewerController's behaviour, passing only the
 * localizator and the action map.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.viewer.defaults.DefaultViewerController;
import ch.dunes.util.Localizator;

import javax.swing.ActionMap;

/**
 * An action (script module) of the action view.
 */
public class Controller_ScriptModule extends DefaultViewerController {

    public Controller_ScriptModule(Localizator localizator, ActionMap actionMap) {
        super(localizator, actionMap);
    }
}
