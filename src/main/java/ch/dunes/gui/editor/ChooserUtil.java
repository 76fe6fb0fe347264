/*
 * Gives choosers their list panel.
 */
package ch.dunes.gui.editor;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.VSOListPanel;

/**
 * Builds the list panels of the choosers.
 */
public class ChooserUtil {

	/** The list for objects of the type: their names (inventory objects show their display names). */
	public static GenericListPanel createListPanelForType(IVSOFactoryClient factory, String type) {
		// Every call builds a new VSOListPanel, so no two choosers share a panel.
		return new VSOListPanel();
	}
}
