package ch.dunes.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A transparent panel that tiles its back image from the top left; it is at least as large as
 * the image.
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
		revalidate();
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		if (backImage != null && !isPreferredSizeSet()) {
			size.width = Math.max(size.width, backImage.getWidth(null));
			size.height = Math.max(size.height, backImage.getHeight(null));
		}
		return size;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		int w = backImage == null ? 0 : backImage.getWidth(null);
		int h = backImage == null ? 0 : backImage.getHeight(null);
		if (w > 0 && h > 0) {
			for (int x = 0; x < getWidth(); x += w) {
				for (int y = 0; y < getHeight(); y += h) {
					g.drawImage(backImage, x, y, this);
				}
			}
		}
	}
}
