/*
 * A flat module category: the constructor always passes a null parent, so every module is a root
 * and its path is its name.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.IVSOFactory;

import java.util.List;

/**
 * A module of actions (script modules), named like "com.example.mail".
 */
public class ScriptModuleCategory extends DunesCategory<ScriptModuleCategory, ScriptModule> {

	private static final long serialVersionUID = 1L;

	public ScriptModuleCategory(String id, String name) {
		super(id, name, null);
	}

	public List<ScriptModule> getScriptModules() {
		return elements();
	}

	/**
	 * Reads its actions from the server again.
	 */
	public void invalidate() {
		// The factory must be set and must be an IVSOFactory. This fetches every module and then
		// reloads this one, matched by id.
		reload(((IVSOFactory) getFactory()).getAllScriptModuleCategorys());
	}
}
