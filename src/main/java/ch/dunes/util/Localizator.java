/*
 * Looks up display strings by key in a resource bundle for the default locale, loaded once through
 * the given class loader. A missing key or bundle gives back the key itself, so callers never get
 * an exception for a missing text.
 */
package ch.dunes.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads localized strings from a resource bundle ("ch/dunes/vso/app/resources/VSO" names
 * VSO.properties in that folder). A key the bundle lacks, or a missing bundle, gives the key itself.
 */
public class Localizator {
	private final ResourceBundle bundle;

	public Localizator(ClassLoader loader, String bundlePath) {
		ResourceBundle found = null;
		try {
			// The slash path becomes the dotted base name that getBundle expects, so "a/b/VSO" is
			// looked up as "a.b.VSO".
			found = ResourceBundle.getBundle(bundlePath.replace('/', '.'), Locale.getDefault(), loader);
		} catch (MissingResourceException e) {
			// no bundle: every key stands for itself
		}
		bundle = found;
	}

	public String getResourceString(String key) {
		if (bundle == null || key == null) {
			return key;
		}
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public String getResourceString(String key, Object[] arguments) {
		// The resolved text is used as the MessageFormat pattern, so {0} takes arguments[0]; when
		// the key is missing, the key itself becomes the pattern.
		return MessageFormat.format(getResourceString(key), arguments);
	}
}
