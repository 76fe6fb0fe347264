/*
 * Fills the whole painted area with the main tab panel background colour.
 */
package ch.dunes.gui.plaf.nimbus;

import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.Painter;

import ch.dunes.gui.graphics.VCONimbusStyle;

/**
 * Fills the tab area of a tabbed pane with the main tab panel colour.
 */
public class TabbedPaneTabAreaPainter implements Painter<JComponent> {

	@Override
	public void paint(Graphics2D g, JComponent c, int width, int height) {
		// The selected tab, painted by TabbedPaneTabPainter, uses a different colour over this
		// one.
		g.setColor(VCONimbusStyle.MAIN_TAB_PANEL_BACKGROUND);
		g.fillRect(0, 0, width, height);
	}
}
