/*
 * Describes one page of an entity's rows for browsing, identified by class name and page index,
 * with a zero-based page index.
 */
package ch.dunes.plugin.database;

public class DatabaseCursor {

	protected String className;
	protected int numberPerPages;
	protected int pageIndex;

	public DatabaseCursor(String className, int numberPerPages, int pageIndex) {
		this.className = className;
		this.numberPerPages = numberPerPages;
		this.pageIndex = pageIndex;
	}

	public String getId() {
		return className + "[" + pageIndex +"]";
	}

	public String getDisplayName() {
		// Shows the row range of the page: 20 per page at index 2 gives "[40...59]".
		return "[" + (pageIndex * numberPerPages) +"..." + (((pageIndex+1) * numberPerPages) -1) +"]" ;
	}

	public String getClassId() {
		return className;
	}

	public int getNumberPerPages() {
		return numberPerPages;
	}

	public int getPageIndex() {
		return pageIndex;
	}

}
