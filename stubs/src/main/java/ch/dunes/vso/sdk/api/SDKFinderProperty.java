/* Stand-in for the orchestration server's plug-in SDK (the host hands these types in); not the real SDK. */
package ch.dunes.vso.sdk.api;

/**
 * One property of a plug-in type. Only its name is read here: the plain host shows no finder
 * columns or descriptions.
 */
public class SDKFinderProperty {
	private final String name;

	public SDKFinderProperty(String name, String displayName, String accessorName, String type) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setShowInColumn(boolean showInColumn) {
	}

	public void setShowInDescription(boolean showInDescription) {
	}
}
