/*
 * Fills the area white and draws a one-pixel grey border around it.
 */
package ch.dunes.gui.plaf.nimbus;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.Painter;

import ch.dunes.gui.UIUtils;

/**
 * Paints a popup menu white with a grey border.
 */
public class MenuPainter implements Painter<JComponent> {

	@Override
	public void paint(Graphics2D g, JComponent c, int width, int height) {
		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);
		g.setColor(UIUtils.dunesGrayBorder);
		// drawRect covers width + 1 pixels, so subtracting one keeps the right and bottom edges
		// inside the area.
		g.drawRect(0, 0, width - 1, height - 1);
	}
}
