/*
 * Painter that leaves its area untouched, so whatever lies behind it shows through.
 */
package ch.dunes.gui.plaf.nimbus;

import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.Painter;

/**
 * Paints nothing: unselected tabs show the tab area behind them.
 */
public class EmptyTabbedPaneTabPainer implements Painter<JComponent> {

	@Override
	public void paint(Graphics2D g, JComponent c, int width, int height) {
	}
}
