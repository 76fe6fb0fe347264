/*
 * Paints an antialiased, panel-coloured tab with a grey outline and rounded corners.
 */
package ch.dunes.gui.plaf.nimbus;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.Painter;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCONimbusStyle;

/**
 * Paints a selected tab as a panel-coloured tab with rounded top corners.
 */
public class TabbedPaneTabPainter implements Painter<JComponent> {

	@Override
	public void paint(Graphics2D g, JComponent c, int width, int height) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(VCONimbusStyle.PANEL_BACKGROUND);
		// The shape reaches 6 pixels below the given height, so its lower rounded corners lie past
		// the tab and only the top corners show rounded; width - 1 keeps the right outline inside.
		g.fillRoundRect(0, 0, width - 1, height + 6, 8, 8);
		g.setColor(UIUtils.dunesGrayBorder);
		g.drawRoundRect(0, 0, width - 1, height + 6, 8, 8);
	}
}
