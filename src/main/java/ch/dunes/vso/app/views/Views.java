/*
 * Maps each main-window view to the name string it is registered under; only the resource view,
 * "resource", is listed.
 */
package ch.dunes.vso.app.views;

/**
 * The views of the main window, by the names they are registered under.
 */
public enum Views {
	RESOURCES("resource");

	private final String viewName;

	Views(String viewName) {
		this.viewName = viewName;
	}

	public String getViewName() {
		return viewName;
	}
}
