/*
 * A versioned action tied to at most one module category, fixed at construction. A non-null
 * category gets the action added to its list.
 */
package ch.dunes.model.dunes;

/**
 * An action: a script of a module. A new action adds itself to its module.
 */
public class ScriptModule extends DunesObject implements IVersionable {

	private static final long serialVersionUID = 1L;

	private final ScriptModuleCategory scriptModuleCategory;

	public ScriptModule(String id, String name, ScriptModuleCategory category) {
		super(id, name);
		this.scriptModuleCategory = category;
		if (category != null) {
			category.getScriptModules().add(this);
		}
	}

	public ScriptModuleCategory getScriptModuleCategory() {
		return scriptModuleCategory;
	}

	public String getScriptModuleCategoryName() {
		// Returns an empty string, not null, for an action with no module, which is how
		// XmlScriptModuleReader builds them.
		return scriptModuleCategory == null ? "" : scriptModuleCategory.getName();
	}
}
