/*
 * Returns one shared icon for every configuration element, loaded once when the class initializes.
 */
package ch.dunes.vso.state;

import ch.dunes.gui.UIUtils;
import ch.dunes.model.configuration.ConfigurationElement;

import javax.swing.Icon;

/**
 * The icon of a configuration element; the model keeps no state for these, so it is the same for all.
 */
public class ConfigurationElementStateHelper {

	private static final Icon icon = UIUtils.getIconImage(UIUtils.class, "/ch/dunes/gui/graphics/icons/Config-element16x.png");

	/**
	 * Neither argument is read, so null and either withState value give the same icon.
	 */
	public static Icon getIcon(ConfigurationElement object, boolean withState) {
		return icon;
	}
}
