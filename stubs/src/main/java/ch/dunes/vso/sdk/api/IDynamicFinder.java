/* Stand-in for the orchestration server's plug-in SDK (the host hands these types in); not the real SDK. */
package ch.dunes.vso.sdk.api;

import java.util.List;

public interface IDynamicFinder {
	String getIdAccessor(String type);

	List<SDKFinderProperty> getProperties(String type);

	/** Statistics hooks: only plug-ins that collect statistics override them. */
	default void endCollection() {
	}

	default String getCollectorName() {
		return null;
	}

	default boolean isStatisticsEnabled() {
		return false;
	}
}
