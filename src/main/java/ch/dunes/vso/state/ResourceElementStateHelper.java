package ch.dunes.vso.state;

import ch.dunes.model.resource.ResourceElement;

import javax.swing.Icon;

/**
 * The icon of a resource element; the model keeps no state for these, so it is the same for all.
 */
public class ResourceElementStateHelper {

	private static final Icon icon = WorkflowStateHelper.icon("/ch/dunes/gui/graphics/icons/Resource16x.png");

	public static Icon getIcon(ResourceElement object, boolean withState) {
		return icon;
	}
}
