/*
 * Swing icon that paints a filled, down-pointing triangle sized from a single width.
 */
package ch.dunes.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A downward triangle of the given width, drawn in the component's foreground colour.
 */
public class ArrowDownIcon implements Icon {

	private final int size;

	public ArrowDownIcon(int size) {
		this.size = size;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		g.setColor(c != null ? c.getForeground() : java.awt.Color.BLACK);
		int h = getIconHeight();
		// The triangle spans the top edge from x to x+size and comes to a point at the middle of
		// the bottom.
		g.fillPolygon(new int[] { x, x + size, x + size / 2 }, new int[] { y, y, y + h }, 3);
	}

	public int getIconWidth() {
		return size;
	}

	public int getIconHeight() {
		// Half the width rounded up, so a width of 9 gives a height of 5.
		return (size + 1) / 2;
	}
}
