/*
 * Turns any object into the text shown for it. Type checks are tried in a fixed order and the
 * first match wins. A null object or a nameless model object gives an empty string.
 */
package ch.dunes.model;

import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.sdk.ModuleInfo;

/**
 * Gives the name under which an object is shown: a model object's name, a server's or plug-in's
 * display name, an error's message, else the object's text.
 */
public class ModelObjectInfo {

	/**
	 * One shared instance; it holds no state.
	 */
	private static final ModelObjectInfo sharedInfo = new ModelObjectInfo();

	public static ModelObjectInfo getSharedInfo() {
		return sharedInfo;
	}

	public String getDisplayableName(Object object) {
		if (object == null) {
			return "";
		}
		if (object instanceof DunesObject) {
			String name = ((DunesObject) object).getName();
			return name != null ? name : "";
		}
		if (object instanceof ServerDunesObject) {
			return ((ServerDunesObject) object).getDisplayName();
		}
		if (object instanceof ModuleInfo) {
			return ((ModuleInfo) object).getModuleDisplayName();
		}
		if (object instanceof Throwable) {
			String message = ((Throwable) object).getLocalizedMessage();
			// A Throwable without a message shows its class name, e.g. NullPointerException.
			return message != null ? message : object.getClass().getSimpleName();
		}
		return object.toString();
	}
}
