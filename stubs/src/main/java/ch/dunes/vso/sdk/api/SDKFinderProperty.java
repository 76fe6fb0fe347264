/* Stand-in for the orchestration server's plug-in SDK (the host hands these types in); not the real SDK. */
package ch.dunes.vso.sdk.api;

public class SDKFinderProperty {
	private final String name;
	private final String displayName;
	private final String accessorName;
	private boolean showInColumn;
	private boolean showInDescription;

	public SDKFinderProperty(String name, String displayName, String accessorName, String type) {
		this.name = name;
		this.displayName = displayName;
		this.accessorName = accessorName;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getAccessorName() {
		return accessorName;
	}

	public boolean isShowInColumn() {
		return showInColumn;
	}

	public void setShowInColumn(boolean showInColumn) {
		this.showInColumn = showInColumn;
	}

	public boolean isShowInDescription() {
		return showInDescription;
	}

	public void setShowInDescription(boolean showInDescription) {
		this.showInDescription = showInDescription;
	}
}
