/*
 * Returns one icon, loaded once at class initialization, for every resource element whatever its
 * content.
 */
package ch.dunes.vso.state;

import ch.dunes.gui.UIUtils;
import ch.dunes.model.resource.ResourceElement;

import javax.swing.Icon;

/**
 * The icon of a resource element; the model keeps no state for these, so it is the same for all.
 */
public class ResourceElementStateHelper {

	private static final Icon icon = UIUtils.getIconImage(UIUtils.class, "/ch/dunes/gui/graphics/icons/Resource16x.png");

	/**
	 * Neither argument is read, so a null element is accepted and withState changes nothing.
	 */
	public static Icon getIcon(ResourceElement object, boolean withState) {
		return icon;
	}
}
