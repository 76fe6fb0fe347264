/*
 * Returns a fixed port number kept in a single private constant.
 */
package ch.dunes.net;

/**
 * The server's default ports.
 */
public class NetworkPort {
	private static final int SERVER_HTTPS_PORT = 8281;

	public static int getServerHttpsPort() {
		return SERVER_HTTPS_PORT;
	}
}
