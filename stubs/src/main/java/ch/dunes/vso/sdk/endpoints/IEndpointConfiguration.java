/* Stand-in for the orchestration server's plug-in SDK (the host hands these types in); not the real SDK. */
package ch.dunes.vso.sdk.endpoints;

public interface IEndpointConfiguration {
	String getId();

	void setString(String key, String value);

	void setInt(String key, int value);

	void setBoolean(String key, boolean value);

	void setLong(String key, long value);

	void setPassword(String key, String value);

	String getString(String key);

	/** @return the value, or 0 when unset */
	int getAsInteger(String key);

	/** @return the value, or false when unset */
	boolean getAsBoolean(String key);

	Long getAsLong(String key);

	String getPassword(String key);

	void delete(String key);
}
