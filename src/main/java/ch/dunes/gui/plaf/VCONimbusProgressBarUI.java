/*
 * Paints a progress bar six pixels high: paint fills the component's background before the basic
 * UI draws the indeterminate bar over it.
 */
package ch.dunes.gui.plaf;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * A flat progress bar in the bar's own background and foreground colours, indeterminate while
 * visible.
 */
public class VCONimbusProgressBarUI extends BasicProgressBarUI {

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		progressBar.setIndeterminate(true);
		progressBar.setBorderPainted(false);
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		// Keeps the basic UI's width but fixes the height at 6, whatever the font.
		return new Dimension(super.getPreferredSize(c).width, 6);
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		g.setColor(c.getBackground());
		g.fillRect(0, 0, c.getWidth(), c.getHeight());
		super.paint(g, c);
	}
}
