/* Stand-in for the orchestration server's plug-in SDK (the host hands these types in); not the real SDK. */
package ch.dunes.vso.sdk.api;

public class PluginLicenseException extends Exception {
	private static final long serialVersionUID = 1L;

	public PluginLicenseException(String message) {
		super(message);
	}

	public PluginLicenseException(String message, Throwable cause) {
		super(message, cause);
	}
}
