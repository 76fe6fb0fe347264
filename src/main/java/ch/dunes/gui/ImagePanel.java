/*
 * Both constructors clear opacity, so the parent shows through wherever the image does not cover.
 */
package ch.dunes.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A transparent panel that tiles its back image from the top left; the image's size is its
 * preferred size.
 */
public class ImagePanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private Image backImage;

	public ImagePanel() {
		setOpaque(false);
	}

	public ImagePanel(LayoutManager layout) {
		super(layout);
		setOpaque(false);
	}

	public void setBackImage(Image image) {
		backImage = image;
		// Revalidating lets the layout pick up the new image size as the preferred size.
		revalidate();
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		// A preferred size set explicitly takes precedence over the image's size.
		if (backImage != null && !isPreferredSizeSet()) {
			return new Dimension(backImage.getWidth(null), backImage.getHeight(null));
		}
		return super.getPreferredSize();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		int w = backImage == null ? 0 : backImage.getWidth(null);
		int h = backImage == null ? 0 : backImage.getHeight(null);
		// An image not yet loaded reports -1 for its sizes, so nothing is drawn rather than
		// looping with a non-positive step.
		if (w > 0 && h > 0) {
			for (int x = 0; x < getWidth(); x += w) {
				for (int y = 0; y < getHeight(); y += h) {
					g.drawImage(backImage, x, y, this);
				}
			}
		}
	}
}
