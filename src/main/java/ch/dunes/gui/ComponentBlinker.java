/*
 * Flashes a Swing component by toggling its colours from a Swing timer. Steps are counted in a
 * client property keyed by the blinker itself.
 */
package ch.dunes.gui;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Blinks a component: its background and foreground (where given, null keeps it) switch to the
 * given colours and back, the given number of times.
 */
public class ComponentBlinker {
	private static final int HALF_PERIOD = 150;
	private final int times;
	private final JComponent component;
	private final Color background;
	private final Color foreground;

	public ComponentBlinker(int times, JComponent component, Color background, Color foreground) {
		this.times = times;
		this.component = component;
		this.background = background;
		this.foreground = foreground;
	}

	public void blink() {
		final Color oldBackground = component.getBackground();
		final Color oldForeground = component.getForeground();
		Timer timer = new Timer(HALF_PERIOD, null);
		timer.addActionListener(e -> {
			// The count starts from the 0 stored just before the timer starts, and each tick adds
			// one.
			int step = (Integer) component.getClientProperty(this) + 1;
			component.putClientProperty(this, step);
			// Odd steps show the blink colours. With times 2, steps 1 and 3 switch the colours on,
			// steps 2 and 4 switch them back, and step 4 also stops the timer.
			boolean on = step % 2 == 1 && step < 2 * times;
			if (background != null) {
				component.setBackground(on ? background : oldBackground);
			}
			if (foreground != null) {
				component.setForeground(on ? foreground : oldForeground);
			}
			if (step >= 2 * times) {
				// Clearing the property removes the counter, so nothing is left on the component.
				component.putClientProperty(this, null);
				timer.stop();
			}
		});
		component.putClientProperty(this, 0);
		timer.start();
	}
}
