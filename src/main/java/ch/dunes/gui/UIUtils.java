/*
 * Static helpers that build Swing widgets in one place: class-path icons with a blank fallback,
 * plain and link-style buttons, labels, menus and toolbars. They also handle window placement,
 * owner lookup and proportional image scaling. The colour constants are shared RGB values for
 * callers.
 */
package ch.dunes.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import ch.dunes.gui.graphics.VCOColors;

/**
 * Shared Swing helpers: icons from the class path, buttons, menus, windows, colours.
 */
public class UIUtils {

	public static final Color vroGrayBackground = new Color(51, 51, 51);
	public static final Color vroFontColor = new Color(230, 230, 230);
	public static final Color dunesGray = new Color(128, 128, 128);
	public static final Color dunesGrayBorder = new Color(160, 160, 160);
	public static final Color dunesSelectionColor = new Color(57, 152, 204);
	public static final Color dunesControlBackground = new Color(238, 238, 238);
	public static final Color dunesGray50 = new Color(50, 50, 50);

	/**
	 * The icon at the absolute class path location, looked up from the class (or the object's
	 * class); a missing image gives a blank 16x16 icon, never null.
	 */
	public static ImageIcon getIconImage(Object clsOrObj, String absPath) {
		// A Class is used as it is, any other object by its class, and null falls back to UIUtils
		// itself; a path that starts with '/' is resolved from the class path root.
		Class<?> cls = clsOrObj instanceof Class ? (Class<?>) clsOrObj : (clsOrObj == null ? UIUtils.class : clsOrObj.getClass());
		URL url = absPath == null ? null : cls.getResource(absPath);
		if (url == null) {
			// The fallback is a transparent 16x16 image, so callers never need a null check.
			return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
		}
		return new ImageIcon(url);
	}

	public static boolean isMacOs() {
		// The empty default means an unset os.name property gives false.
		return System.getProperty("os.name", "").startsWith("Mac");
	}

	public static JPasswordField createPasswordField() {
		return new JPasswordField();
	}

	public static JButton createButton(Action action) {
		return new JButton(action);
	}

	public static JButton createButton(String text, String cmd, Icon icon, ActionListener listener) {
		JButton button = new JButton(text, icon);
		button.setActionCommand(cmd);
		// A null listener is allowed and leaves the button without one.
		if (listener != null) {
			button.addActionListener(listener);
		}
		return button;
	}

	public static JButton createLinkButton(Action action) {
		return toLink(new JButton(action));
	}

	public static JButton createLinkButton(String text, String cmd, Icon icon, ActionListener listener) {
		return toLink(createButton(text, cmd, icon, listener));
	}

	private static JButton toLink(JButton button) {
		// Link look: no border, fill or focus ring, plus the link colour and a hand cursor.
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		button.setFocusPainted(false);
		button.setForeground(VCOColors.LINK_COLOR_LIGHT);
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		return button;
	}

	public static JLabel createWaitingLabel() {
		// Loads the waiting animation from the class path; if it is missing, the label gets the
		// blank icon instead.
		return new JLabel("...", getIconImage(UIUtils.class, "/ch/dunes/gui/graphics/icons/waiting.gif"), JLabel.LEFT);
	}

	public static JLabel createLabel() {
		return new JLabel();
	}

	/**
	 * Centres the window on its owner when the owner is showing, else on the screen.
	 */
	public static void centerWindow(Window window) {
		Window owner = window.getOwner();
		// A hidden owner is treated the same as no owner.
		if (owner != null && owner.isShowing()) {
			window.setLocationRelativeTo(owner);
		} else {
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			// Clamped at 0, so a window larger than the screen starts at the top left; a 1920x1080
			// screen and an 800x600 window give (560, 240).
			window.setLocation(Math.max(0, (screen.width - window.getWidth()) / 2),
					Math.max(0, (screen.height - window.getHeight()) / 2));
		}
	}

	/**
	 * The frame that holds the component, or owns its window; null when there is none.
	 */
	public static Frame getParentFrame(Component component) {
		Component c = component;
		// Climbs from a component to its window, then from each window to its owner, until it
		// reaches a Frame or null; a Frame passed in is returned at once.
		while (c != null && !(c instanceof Frame)) {
			c = c instanceof Window ? ((Window) c).getOwner() : SwingUtilities.getWindowAncestor(c);
		}
		return (Frame) c;
	}

	public static Window getFocusedWindow() {
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
	}

	/**
	 * The image scaled, keeping its proportions, so that its larger side is size pixels.
	 */
	public static Image getImageFittingSize(Image image, int size) {
		// Sizes below 1, such as the -1 of an image not yet loaded, are raised to 1, so the
		// divisions below never divide by zero.
		int w = Math.max(1, image.getWidth(null));
		int h = Math.max(1, image.getHeight(null));
		// With size 50, a 200x100 image scales to 50x25 and a 100x200 one to 25x50; the smaller
		// side never drops below 1.
		return w >= h ? image.getScaledInstance(size, Math.max(1, h * size / w), Image.SCALE_SMOOTH)
				: image.getScaledInstance(Math.max(1, w * size / h), size, Image.SCALE_SMOOTH);
	}

	public static JPopupMenu getContextualMenu() {
		return new JPopupMenu();
	}

	public static JMenu getMenu(String title, Icon icon) {
		JMenu menu = new JMenu(title);
		menu.setIcon(icon);
		return menu;
	}

	public static JMenuItem getMenuItem(Action action, Icon icon) {
		JMenuItem item = new JMenuItem(action);
		// A null icon keeps whatever icon the action supplies.
		if (icon != null) {
			item.setIcon(icon);
		}
		return item;
	}

	public static Component getMenuSeparator() {
		return new JPopupMenu.Separator();
	}

	public static JCheckBoxMenuItem getCheckMenuItem(String title, Icon icon) {
		return new JCheckBoxMenuItem(title, icon);
	}

	public static JToolBar createToolBar() {
		JToolBar toolBar = new JToolBar();
		// The toolbar stays fixed in place, and its buttons highlight on hover.
		toolBar.setFloatable(false);
		toolBar.setRollover(true);
		return toolBar;
	}
}
