// Stand-in for the orchestration server: its factory, answering from the data file
// (users: "user.<name>=<password>").
package ch.dunes.vso.server;

import java.util.Properties;

import ch.dunes.model.IVSOFactory;

public class ServerVSOFactory implements IVSOFactory {
	/** The user whose credentials came with the call being served; null when they were refused. */
	static final ThreadLocal<String> CURRENT_USER = new ThreadLocal<>();

	private final Properties data;

	public ServerVSOFactory(Properties data) {
		this.data = data;
	}

	boolean checkPassword(String user, String password) {
		return password.equals(data.getProperty("user." + user));
	}

	/**
	 * The exporter has checked the credentials before this runs.
	 */
	@Override
	public void login() {
	}
}
