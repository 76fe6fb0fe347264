/*
 * Drives VSOLoginDialog end to end against VSOServerStandIn servers on free ports. Each test
 * builds a non-modal dialog on the event thread, types a password, fires the login action and
 * polls the dialog's private loginThread field until the background login ends, then reads the
 * outcome from the status area's tooltip. The shared server starts once with the build version and
 * stops after all tests; tests needing another version or no server make their own and stop them
 * in finally. A last test checks the About panel's value labels and legal text.
 */
package ch.dunes.vso.app;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ch.dunes.gui.application.ApplicationFrame;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.util.DynamicInfo;
import ch.dunes.util.Localizator;
import ch.dunes.vso.plaf.VSOUIUtils;
import ch.dunes.vso.server.VSOServerStandIn;

/** Login (good, refused, version, connection) through the dialog against the server stand-in; About. */
class VSOLoginDialogTest {
	/**
	 * Expected messages come from this bundle rather than being written out, so they follow its
	 * localized text.
	 */
	static final Localizator L = new Localizator(VSOLoginDialogTest.class.getClassLoader(), "ch/dunes/vso/app/resources/VSO");
	static VSOServerStandIn server;

	@BeforeAll
	static void start() throws Exception {
		VSOUIUtils.setVCONimbusLookAndFeel();
		// Port 0 lets the server take a free port, read back with getPort; the build version lets
		// the good-login test through.
		server = new VSOServerStandIn(0, VSOServerStandIn.loadData(null), VSOServerStandIn.buildVersion());
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	static VSOLoginDialog dialog(String host, String user) throws Exception {
		VSOLoginDialog[] d = new VSOLoginDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			d[0] = new VSOLoginDialog(null);
			// Non-modal so setVisible returns at once instead of blocking the invokeAndWait that
			// the test thread waits on.
			d[0].setModal(false);
			d[0].setHostList(new String[] { host }, null);
			d[0].setUsername(user);
			// Frames are built on the event thread through frame; a test swaps this factory to
			// make the main window fail.
			d[0].setApplicationFrameFactory(VSOLoginDialogTest::frame);
			d[0].setVisible(true);
		});
		return d[0];
	}

	static ApplicationFrame frame(ServerDunesObject s) throws Exception {
		ApplicationFrame[] f = new ApplicationFrame[1];
		SwingUtilities.invokeAndWait(() -> f[0] = new ApplicationFrame(s));
		return f[0];
	}

	/** Types the password, presses Login and waits until the login thread is done; returns the status tooltip. */
	static String login(VSOLoginDialog d, String password) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			SwingTests.all(d, JPasswordField.class).get(0).setText(password);
			d.action_login.actionPerformed(null);
		});
		Field thread = VSOLoginDialog.class.getDeclaredField("loginThread");
		thread.setAccessible(true);
		// Polls up to 300 times 50 ms, about fifteen seconds, until the dialog clears loginThread,
		// read by reflection because the field is private.
		for (int i = 0; i < 300 && thread.get(d) != null; i++) {
			Thread.sleep(50);
		}
		// An empty task runs only after the updates the login queued on the event thread, so the
		// status read next is final.
		SwingUtilities.invokeAndWait(() -> { });
		return SwingTests.all(d, JTextArea.class).get(0).getToolTipText();
	}

	@Test
	void goodLoginOpensTheMainWindowForThatServer() throws Exception {
		VSOLoginDialog d = dialog("127.0.0.1:" + server.getPort(), "admin");
		// The main window fails: the error shows and the inputs take a new try.
		d.setApplicationFrameFactory(s -> { throw new IllegalStateException("No window"); });
		assertEquals("No window", login(d, "admin"));
		assertTrue(SwingTests.all(d, JPasswordField.class).get(0).isEnabled());
		d.setApplicationFrameFactory(VSOLoginDialogTest::frame);
		login(d, "admin");
		assertTrue(d.success());
		assertTrue(d.getApplicationFrame().getTitle().endsWith(" - 127.0.0.1"), d.getApplicationFrame().getTitle());
		// The pause and the empty invokeAndWait let the dialog's closing finish before
		// displayability is checked.
		Thread.sleep(200);
		SwingUtilities.invokeAndWait(() -> { });
		assertFalse(d.isDisplayable());
		d.getApplicationFrame().dispose();
	}

	@Test
	void wrongPasswordShowsTheServerMessageAndTheFourthFailureCloses() throws Exception {
		VSOLoginDialog d = dialog("127.0.0.1:" + server.getPort(), "admin");
		// Three refusals leave the dialog open; the fourth wrong password in a row closes it
		// without success.
		for (int i = 1; i <= 3; i++) {
			assertEquals("Invalid user name or password.", login(d, "wrong"));
			assertTrue(d.isDisplayable());
		}
		login(d, "wrong");
		SwingUtilities.invokeAndWait(() -> { });
		assertFalse(d.isDisplayable());
		assertFalse(d.success());
	}

	@Test
	void otherServerVersionNoServerOrNoHostIsRefused() throws Exception {
		// Its version string differs from the client's, so login is refused with the mismatch
		// message filled with the client's version and 9.9.9, the part before the parenthesis.
		VSOServerStandIn other = new VSOServerStandIn(0, VSOServerStandIn.loadData(null), "9.9.9 (9.9.9.1)");
		try {
			VSOLoginDialog d = dialog("127.0.0.1:" + other.getPort(), "admin");
			assertEquals(L.getResourceString("SERVER_VERSION_MISMATCH", new Object[] { DynamicInfo.getApplicationVersion(), "9.9.9" }),
					login(d, "admin"));
			assertFalse(d.success());
			d.dispose();
		} finally {
			other.stop();
		}
		int closed;
		// Binding port 0 and closing the socket at once gives a port that most likely has no
		// listener, for the connection error.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		// A blank host ends in the same connection error message.
		for (String host : new String[] { "127.0.0.1:" + closed, " " }) {
			VSOLoginDialog d = dialog(host, "admin");
			assertEquals(L.getResourceString("ERROR_CONNECTION"), login(d, "admin"));
			d.dispose();
		}
	}

	@Test
	void otherBuildNumberWarnsAndLogsIn() throws Exception {
		String v = DynamicInfo.getApplicationVersion();
		// Same version, but a different build number in the parenthesis: login goes on after a
		// warning.
		VSOServerStandIn other = new VSOServerStandIn(0, VSOServerStandIn.loadData(null), v + " (" + v + ".999)");
		String[] warning = new String[1];
		try {
			VSOLoginDialog d = dialog("127.0.0.1:" + other.getPort(), "operator");
			JTextArea status = SwingTests.all(d, JTextArea.class).get(0);
			// The warning only shows while the login runs and is then replaced by the loading
			// status, so a side thread samples the tooltip after 1.5 s.
			new Thread(() -> { try { Thread.sleep(1500); } catch (InterruptedException e) { } warning[0] = status.getToolTipText(); }).start();
			assertEquals(L.getResourceString("LOADING_APPLICATION"), login(d, "operator"));
			assertEquals(L.getResourceString("BUILD_NUMBER_MISMATCH"), warning[0]);
			assertTrue(d.success());
			d.getApplicationFrame().dispose();
		} finally {
			other.stop();
		}
	}

	@Test
	void aboutShowsVersionBuildJvmAndLegalText() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			VSOAboutPanel about = new VSOAboutPanel(null);
			List<String> values = new ArrayList<>();
			for (JLabel l : SwingTests.all(about, JLabel.class)) {
				// Only labels named value are compared, in tree order: version, build, JVM vendor,
				// Java version.
				if ("value".equals(l.getName())) {
					values.add(l.getText());
				}
			}
			assertEquals(List.of(DynamicInfo.getApplicationVersion(), DynamicInfo.getBuildNumber(),
					System.getProperty("java.vm.vendor"), System.getProperty("java.version")), values);
			assertEquals(L.getResourceString("LICENSE_NOTICE_ABOUT_PANEL"), SwingTests.all(about, JTextPane.class).get(0).getText());
			about.dispose();
		});
	}
}
