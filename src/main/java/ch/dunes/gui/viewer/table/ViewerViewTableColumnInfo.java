/*
 * Describes one table column: a title and optional width limits.
 */
package ch.dunes.gui.viewer.table;

/**
 * A column of a table view: its title and, when above 0, its least and greatest width in pixels.
 */
public class ViewerViewTableColumnInfo {

	private final String title;
	private final int minWidth;
	private final int maxWidth;

	public ViewerViewTableColumnInfo(String title) {
		// Both widths 0: the table's default sizing.
		this(title, 0, 0);
	}

	/**
	 * The table uses maxWidth also as the preferred width.
	 */
	public ViewerViewTableColumnInfo(String title, int minWidth, int maxWidth) {
		this.title = title;
		this.minWidth = minWidth;
		this.maxWidth = maxWidth;
	}

	public String getTitle() {
		return title;
	}

	public int getMinWidth() {
		return minWidth;
	}

	public int getMaxWidth() {
		return maxWidth;
	}
}
