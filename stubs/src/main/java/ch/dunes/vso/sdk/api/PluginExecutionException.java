/* Stand-in for the orchestration server's plug-in SDK (the host hands these types in); not the real SDK. */
package ch.dunes.vso.sdk.api;

public class PluginExecutionException extends Exception {
	private static final long serialVersionUID = 1L;

	public PluginExecutionException(String message) {
		super(message);
	}

	public PluginExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
