/*
 * Draws a button as bare text whose colour follows its model: pressed first, then rollover, else
 * normal. installUI removes the fill, the border and the opacity, so only the text from paintText
 * shows.
 */
package ch.dunes.gui.plaf;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A button drawn as its text only, in the normal, rollover or pressed colour.
 */
public class ActionButtonUI extends BasicButtonUI {
	private final Color normal;
	private final Color rollover;
	private final Color pressed;

	public ActionButtonUI(Color normal, Color rollover, Color pressed) {
		this.normal = normal;
		this.rollover = rollover;
		this.pressed = pressed;
	}

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		AbstractButton b = (AbstractButton) c;
		// Without rollover enabled the model never reports rollover, so the rollover colour would
		// never appear.
		b.setRolloverEnabled(true);
		b.setContentAreaFilled(false);
		b.setBorderPainted(false);
		b.setOpaque(false);
	}

	@Override
	protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text) {
		ButtonModel m = b.getModel();
		g.setColor(m.isPressed() ? pressed : m.isRollover() ? rollover : normal);
		g.setFont(b.getFont());
		// drawString takes a baseline, so adding the ascent moves the text down from the top of
		// its rectangle.
		g.drawString(text, textRect.x, textRect.y + g.getFontMetrics().getAscent());
	}
}
