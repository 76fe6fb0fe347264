/* Stand-in for the orchestration server's plug-in SDK (the host hands these types in); not the real SDK. */
package ch.dunes.vso.sdk.api.query;

public class QuerySpec {
	private final String filter;
	private final Paging paging;

	public QuerySpec(String filter, int offset, int size) {
		this.filter = filter;
		this.paging = new Paging(offset, size);
	}

	public String getFilter() {
		return filter;
	}

	public Paging getPaging() {
		return paging;
	}

	public static class Paging {
		private final int offset;
		private final int size;

		public Paging(int offset, int size) {
			this.offset = offset;
			this.size = size;
		}

		public int getOffset() {
			return offset;
		}

		public int getSize() {
			return size;
		}
	}
}
