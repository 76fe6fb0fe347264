/*
 * Turns the image bytes that a plug-in's ModuleInfo keeps under a key into Swing icons. For the
 * plug-in itself, it falls back to one shared default icon when the plug-in has no "module" image.
 */
package ch.dunes.vso.app.sdk;

import ch.dunes.gui.UIUtils;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.vso.app.finder.FinderListPanel;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The icons of the plug-ins and of their types, made from the images that their ModuleInfo brings.
 */
public class ModuleInfoHelper {

	/**
	 * Loaded once at class initialisation and returned to every plug-in that has no image of its
	 * own.
	 */
	private static Icon _moduleIcon = UIUtils.getIconImage(FinderListPanel.class, "/ch/dunes/gui/graphics/icons/Inventory-plugin24x.png");

	/** The plug-in's own image ("module"), else the inventory's plug-in icon. */
	public static Icon getModuleIcon(ModuleInfo info) {
		Icon icon = getModulIconForName(info, "module");
		return icon != null ? icon : _moduleIcon;
	}

	/** The image of that key ("type:User"), null when the plug-in has none. */
	public static Icon getModulIconForName(ModuleInfo info, String key) {
		byte[] image = info.getImage(key);
		// Each call builds a new ImageIcon from the bytes, and nothing is cached.
		return image != null ? new ImageIcon(image) : null;
	}
}
