/*
 * Static helpers let a test thread drive Swing: work is handed to the event dispatch thread and
 * its result brought back, and conditions are polled there with a bounded wait. Component trees
 * are searched depth-first, and showing dialogs are found by title through that same polling.
 * Logging in builds a client session to a VSOServerStandIn on the loopback host.
 */
package ch.dunes.vso.app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.util.UserToken;
import ch.dunes.vso.server.VSOServerStandIn;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/** What the client's Swing tests share: the event thread, waiting, components, dialogs, login. */
public final class SwingTests {

	/**
	 * Private so no instance is made; every member is static.
	 */
	private SwingTests() {
	}

	/** Runs c on the event thread and gives its answer. */
	public static <T> T edt(Callable<T> c) throws Exception {
		// Called from the event thread itself, invokeAndWait would throw, so c runs directly here.
		if (SwingUtilities.isEventDispatchThread()) {
			return c.call();
		}
		// The one-slot array carries the answer out of the lambda, which can only capture
		// effectively final locals; a checked exception from c reaches the caller wrapped in a
		// RuntimeException inside the InvocationTargetException that invokeAndWait throws.
		Object[] r = new Object[1];
		SwingUtilities.invokeAndWait(() -> { try { r[0] = c.call(); } catch (Exception e) { throw new RuntimeException(e); } });
		@SuppressWarnings("unchecked") T t = (T) r[0];
		return t;
	}

	/** Waits up to ten seconds until c, asked on the event thread, holds. */
	public static void until(Callable<Boolean> c) throws Exception {
		// 200 tries with 50 ms sleeps bound the wait at about ten seconds; the final assertTrue
		// asks once more, so a condition that turns true during the last sleep still passes and
		// one that never does fails the test.
		for (int i = 0; i < 200 && !edt(c); i++) {
			Thread.sleep(50);
		}
		assertTrue(edt(c));
	}

	/** The components of that type in c, c included, in their order. */
	public static <T extends Component> List<T> all(Component c, Class<T> type) {
		// Pre-order: a parent is added before its children, and children follow getComponents
		// order.
		List<T> found = new ArrayList<>();
		if (type.isInstance(c)) {
			found.add(type.cast(c));
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				found.addAll(all(child, type));
			}
		}
		return found;
	}

	/** The dialog on show with this title. */
	public static JDialog dialog(String title) throws Exception {
		JDialog[] d = new JDialog[1];
		until(() -> {
			for (Window w : Window.getWindows()) {
				// If several showing dialogs share the title, the last in getWindows order is
				// kept.
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
					d[0] = (JDialog) w;
				}
			}
			return d[0] != null;
		});
		return d[0];
	}

	/** Logs in to the stand-in as that user, whose password is the user name. */
	public static IVSOFactoryClient login(VSOServerStandIn server, String user) throws Exception {
		// The port is turned into text by concatenation with an empty string; the password is
		// built from the user name's characters.
		return new VSOClientAuthService("127.0.0.1", "" + server.getPort(), new UserToken(user, user.toCharArray())).login();
	}
}
