/* Stand-in for the orchestration server's plug-in SDK (the host hands these types in); not the real SDK. */
package ch.dunes.vso.sdk.api.query;

import java.util.List;

import ch.dunes.vso.sdk.api.HasChildrenResult;
import ch.dunes.vso.sdk.api.QueryResult;

public interface IQuerySupport {
	Object find(String type, String id, QuerySpec querySpec);

	List<?> findRelation(String parentType, String parentId, String relationName, QuerySpec querySpec);

	HasChildrenResult hasChildrenInRelation(String parentType, String parentId, String relationName, QuerySpec querySpec);

	QueryResult findAll(String type, String query, QuerySpec querySpec);
}
