package ch.dunes.model;

/**
 * The server that the client is logged in to, as the root of its objects.
 */
public class ServerDunesObject {
	private final IVSOFactory factory;
	private final String displayName;

	public ServerDunesObject(IVSOFactory factory, String displayName) {
		this.factory = factory;
		this.displayName = displayName;
	}

	public IVSOFactory getFactory() {
		return factory;
	}

	public String getDisplayName() {
		return displayName;
	}
}
