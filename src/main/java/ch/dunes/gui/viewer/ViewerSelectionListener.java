/*
 * Defines the two callbacks a viewer pane sends: its new selection, and an object picked in its
 * inspector.
 */
package ch.dunes.gui.viewer;

/**
 * Told when a viewer pane's selection changes, or when an object is selected in its inspector.
 */
public interface ViewerSelectionListener {

	void selectionChanged(ViewerPane pane, ViewerSelection selection);

	void inspectorSelectionChanged(ViewerPane pane, Object object);
}
