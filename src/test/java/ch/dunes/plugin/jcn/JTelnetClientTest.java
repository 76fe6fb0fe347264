/*
 * Checks JTelnetClient against a loopback echo thread and against a port with nothing listening.
 * Receives return null when nothing is pending, and waitForData returns false after its timeout
 * but true once the echo arrives.
 */
package ch.dunes.plugin.jcn;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/** A loopback echo server thread stands in for the remote host. */
class JTelnetClientTest {

	@Test
	void sendsReceivesAndWaits() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			Thread echo = new Thread(() -> {
				try (Socket s = server.accept()) {
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					byte[] b = new byte[256];
					// Echoes each chunk back until the client closes. Then read returns -1 and the
					// thread ends.
					for (int n; (n = in.read(b)) > 0;) {
						out.write(b, 0, n);
						out.flush();
					}
				} catch (Exception e) {
					// the client has gone
				}
			});
			echo.start();
			JTelnetClient c = new JTelnetClient();
			c.connect("127.0.0.1", server.getLocalPort());
			assertNull(c.receiveAsString());
			assertFalse(c.waitForData(200));
			c.sendString("hello");
			assertTrue(c.waitForData(2000));
			// sendString appends CRLF to the text, as the echoed "hello\r\n" shows.
			assertEquals("hello\r\n", c.receiveAsString());
			// Each Number is narrowed to a byte: 65.0 gives 65, and 300 gives 44.
			c.sendBinary(new Number[] { 65.0, 66, 300 });
			assertTrue(c.waitForData(2000));
			assertArrayEquals(new byte[] { 65, 66, 44 }, c.receiveAsBinary());
			assertNull(c.receiveAsBinary());
			c.disconnect();
			echo.join(2000);
		}
	}

	@Test
	void connectionRefusedAndUnconnectedOptions() throws Exception {
		int closed;
		// Opens and closes a socket only to get a port with nothing listening on it.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		JTelnetClient c = new JTelnetClient("vt100");
		assertThrows(ConnectException.class, () -> c.connect("127.0.0.1", closed));
		// Socket options need a connection, so setSoLinger on an unconnected client throws
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> c.setSoLinger(5));
	}
}
