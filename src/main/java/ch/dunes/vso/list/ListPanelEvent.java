/*
 * Event passed to list panel listeners; it carries nothing but its source, which the constructor
 * requires to be a GenericListPanel.
 */
package ch.dunes.vso.list;

import java.util.EventObject;

/**
 * An event of a list panel; its source is the panel.
 */
public class ListPanelEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public ListPanelEvent(GenericListPanel source) {
		super(source);
	}
}
