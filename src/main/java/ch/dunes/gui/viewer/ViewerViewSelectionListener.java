/*
 * Receives a view's selection changes, with their history hint, and double clicks on its objects.
 */
package ch.dunes.gui.viewer;

/**
 * Told when an object of a view is selected or double-clicked.
 */
public interface ViewerViewSelectionListener {

	void viewerViewDidSelectObject(ViewerView view, Object oldObject, Object newObject,
			ViewerSelection.HistoryManagerHint hint);

	void viewerViewDidDoubleClickObject(ViewerView view, Object object);
}
