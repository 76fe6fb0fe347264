/*
 * Builds the context menu for an inventory object. The menu holds a run entry, a separator and the
 * refresh command. The run entry lets the user start one of the server's workflows that has an
 * input of the object's type, with the object passed as that input. The matching workflows are
 * searched when the entry is chosen, not when the menu is built, so the list reflects the server
 * at that moment.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.defaults.DefaultViewerController;
import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.Localizator;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;

/**
 * An inventory object: run one of the workflows whose inputs take the object's type, the object
 * as its starter; refresh (reloaded by id).
 */
public class Controller_FinderResult extends DefaultViewerController {

    /**
     * Kept so that workflowsFor can reach the server's factory; it must be an IVSOFactoryClient
     * for the cast there to succeed.
     */
    protected final ServerDunesObject serverObject;

    public Controller_FinderResult(Localizator localizator, ActionMap actionMap, ServerDunesObject serverObject) {
        super(localizator, actionMap);
        this.serverObject = serverObject;
    }

    @Override
    protected Object[] getMenuEntries(Object object) {
        // Without an action map, no menu is offered at all, not even the run entry.
        if (actionMap == null) {
            return null;
        }
        final FinderResult result = (FinderResult) object;
        List<Object> entries = new ArrayList<Object>();
        entries.add(new AbstractAction(localizator.getResourceString("RUN_WORKFLOW")) {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                // The starter attribute takes the object's display name and type as its name and
                // type, and the object itself as its value, so it can fill a workflow input of
                // that type.
                Attribute starter = new Attribute(result.getDisplayName(), result.getType(), result);
                Action_StartWorkflow.startWorkflowFrom(getViewerPane(), workflowsFor(result.getType()), Collections.singletonList(starter));
            }
        });
        entries.add("sep");
        entries.add(actionMap.get(ViewerPane.CMD_REFRESH_SELECTED));
        return entries.toArray();
    }

    /** The server's workflows that have an input of the type. */
    private List<Workflow> workflowsFor(String type) {
        List<Workflow> workflows = new ArrayList<Workflow>();
        // Walks the workflows that findWorkflowsByName returns for an empty name and checks each
        // one's parameters.
        for (Workflow workflow : ((IVSOFactoryClient) serverObject.getFactory()).findWorkflowsByName("")) {
            for (IParameter input : workflow.getParameters()) {
                // Types must match exactly as strings, so a type that differs only in case is no
                // match.
                if (type.equals(input.getType())) {
                    workflows.add(workflow);
                    // break stops a workflow with several inputs of the type from being added more
                    // than once.
                    break;
                }
            }
        }
        return workflows;
    }
}
