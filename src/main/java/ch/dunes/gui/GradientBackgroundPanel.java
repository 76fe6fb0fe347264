/*
 * Panel that paints a vertical two-colour gradient behind its children and repaints whenever
 * either colour changes.
 */
package ch.dunes.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * A panel whose background runs from the start colour at the top to the end colour at the bottom.
 */
public class GradientBackgroundPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private Color startBackgroundColor = Color.white;
	private Color endBackgroundColor = Color.white;

	public void setStartBackgroundColor(Color color) {
		startBackgroundColor = color;
		repaint();
	}

	public void setEndBackgroundColor(Color color) {
		endBackgroundColor = color;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Only an opaque panel paints the gradient; a non-opaque one paints no background, since
		// super.paintComponent is never called.
		if (isOpaque()) {
			// Painting on a copy keeps the paint change out of the caller's Graphics; the copy is
			// disposed afterwards.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setPaint(new GradientPaint(0, 0, startBackgroundColor, 0, getHeight(), endBackgroundColor));
			g2.fillRect(0, 0, getWidth(), getHeight());
			g2.dispose();
		}
	}
}
