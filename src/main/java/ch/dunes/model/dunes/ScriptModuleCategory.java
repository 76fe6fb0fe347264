package ch.dunes.model.dunes;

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
	 * The actions travel with the module from the server, so there is no cached copy to drop.
	 */
	public void invalidate() {
	}
}
