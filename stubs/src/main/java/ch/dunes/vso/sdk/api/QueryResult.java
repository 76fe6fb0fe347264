/* Stand-in for the orchestration server's plug-in SDK (the host hands these types in); not the real SDK. */
package ch.dunes.vso.sdk.api;

import java.util.List;

public class QueryResult {
	private final List<?> elements;
	private final long totalCount;

	public QueryResult(List<?> elements, long totalCount) {
		this.elements = elements;
		this.totalCount = totalCount;
	}

	public List<?> getElements() {
		return elements;
	}

	public long getTotalCount() {
		return totalCount;
	}
}
