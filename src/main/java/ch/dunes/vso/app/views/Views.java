package ch.dunes.vso.app.views;

/**
 * The views of the main window, by the names they are registered under.
 */
public enum Views {
	WORKFLOWS("workflow"), ACTIONS("action"), PACKAGES("package"), TASKS("task"), POLICIES("policy"),
	POLICY_TEMPLATES("policytemplate"), CONFIGURATIONS("configuration"), RESOURCES("resource"),
	AUTHORIZATIONS("authorization"), INVENTORY("inventory");

	private final String viewName;

	Views(String viewName) {
		this.viewName = viewName;
	}

	public String getViewName() {
		return viewName;
	}
}
