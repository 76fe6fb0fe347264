/*
 * Wraps an icon and draws a state-coloured dot with a white ring in its lower right corner;
 * without an icon it is 16 by 16 and shows the dot alone.
 */
package ch.dunes.gui.state;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon with a small coloured mark in its lower right corner that tells an object's state
 * ("running", "waiting", "failed", ...). An unknown state draws a grey mark.
 */
public class StateIcon implements Icon {

	private final Icon icon;
	private final String state;

	public StateIcon(Icon icon, String state) {
		this.icon = icon;
		this.state = state;
	}

	static Color colorOf(String state) {
		// Matching ignores case; null and unlisted states fall through to grey.
		String s = state == null ? "" : state.toLowerCase();
		if (s.equals("running") || s.equals("ok") || s.equals("started")) {
			return new Color(0, 160, 0);
		} else if (s.equals("waiting") || s.equals("waiting-signal") || s.equals("suspended")) {
			return new Color(230, 150, 0);
		} else if (s.equals("failed") || s.equals("error") || s.equals("critical")) {
			return new Color(200, 0, 0);
		} else if (s.equals("completed")) {
			return new Color(0, 90, 200);
		}
		return Color.GRAY;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (icon != null) {
			icon.paintIcon(c, g, x, y);
		}
		int w = getIconWidth();
		int h = getIconHeight();
		// The dot is about half the smaller side, and at least 4: for 16 by 16, d = 16 / 2 - 1 =
		// 7, so the oval is 6 pixels wide at x + 9, y + 9.
		int d = Math.max(4, Math.min(w, h) / 2 - 1);
		g.setColor(colorOf(state));
		g.fillOval(x + w - d, y + h - d, d - 1, d - 1);
		g.setColor(Color.WHITE);
		g.drawOval(x + w - d, y + h - d, d - 1, d - 1);
	}

	public int getIconWidth() {
		return icon != null ? icon.getIconWidth() : 16;
	}

	public int getIconHeight() {
		return icon != null ? icon.getIconHeight() : 16;
	}
}
