/* Stand-in for the orchestration server's plug-in SDK (the host hands these types in); not the real SDK. */
package ch.dunes.vso.sdk.api;

import java.util.List;

public interface IPluginFactory {
	Object find(String type, String id);

	List<?> findRelation(String parentType, String parentId, String relationName);

	HasChildrenResult hasChildrenInRelation(String parentType, String parentId, String relationName);

	QueryResult findAll(String type, String query);

	void invalidateAll();

	void invalidate(String type, String id);

	void executePluginCommand(String command) throws PluginExecutionException;
}
