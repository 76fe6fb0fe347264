/*
 * Both callbacks receive the same event type, and that event holds only the panel, so a listener
 * has to ask the panel itself which rows are meant.
 */
package ch.dunes.vso.list;

import java.util.EventListener;

/**
 * Told when the rows selected (or checked) in a list panel change, and when a row is chosen by a
 * double click.
 */
public interface ListPanelListener extends EventListener {

	void listPanelSelectionChanged(ListPanelEvent e);

	void listPanelDidSelect(ListPanelEvent e);
}
