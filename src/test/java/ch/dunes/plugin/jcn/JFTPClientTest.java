/*
 * Drives JFTPClient against an in-process Apache FtpServer bound to loopback. It covers directory
 * changes, binary and ASCII transfers, listings, deletes, raw commands, refused logins and writes,
 * and servers that stay silent or drop the session. The server starts once for the class, and both
 * users share one temporary home directory. Its real port is read back after start, and every test
 * reaches it through login.
 */
package ch.dunes.plugin.jcn;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Apache FtpServer on a free loopback port; "bob" may write, "ro" may only read. */
class JFTPClientTest {

	/**
	 * Shared home for both accounts. JUnit fills it before start runs, and user reads it, so it
	 * has to stay static.
	 */
	@TempDir
	static Path home;
	static FtpServer server;
	static int port;

	@BeforeAll
	static void start() throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port. The real one is only known after server.start,
		// which is why port is assigned last.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		// Both accounts are saved before the server is created. bob gets WritePermission, and ro
		// gets no authorities, so it can only read.
		factory.getUserManager().save(user("bob", List.of(new WritePermission())));
		factory.getUserManager().save(user("ro", List.of()));
		server = factory.createServer();
		server.start();
		// Reads the bound port from the listener registered under "default", which only works
		// after start.
		port = factory.getListener("default").getPort();
	}

	/**
	 * Builds an account with the shared password and home. The rights list alone decides whether
	 * uploads and directory creation succeed.
	 */
	static BaseUser user(String name, List<Authority> rights) {
		BaseUser u = new BaseUser();
		u.setName(name);
		u.setPassword("secret");
		u.setHomeDirectory(home.toString());
		u.setAuthorities(rights);
		return u;
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	/**
	 * Connects and logs in, and fails the calling test at once if the credentials are rejected.
	 * The third login argument is passed as null.
	 */
	static JFTPClient login(String name) throws IOException {
		JFTPClient c = new JFTPClient();
		c.connect("127.0.0.1", port);
		assertTrue(c.login(name, "secret", null));
		return c;
	}

	@Test
	void directoriesTransfersListsAndDeletes(@TempDir Path local) throws Exception {
		JFTPClient c = login("bob");
		assertTrue(c.makeRemoteDirectory("d"));
		// setCwd takes a relative name, and getCwd reports the absolute path, here "/d".
		c.setCwd("d");
		assertEquals("/d", c.getCwd());
		c.setFileType("BIN");
		// Each Number becomes one byte: 1 stays 1, 255 arrives as the signed byte -1, and 300
		// arrives as 44, its low eight bits (300 - 256). 226 is the transfer-complete reply.
		assertEquals(226, c.putBinary(new Number[] { 1.0, 255.0, 300.0 }, "b.bin"));
		// the control connection stays in step after a binary put
		assertEquals("/d", c.getCwd());
		assertEquals(226, c.getFile("b.bin", local.resolve("b").toString()));
		assertArrayEquals(new byte[] { 1, -1, 44 }, Files.readAllBytes(local.resolve("b")));
		c.setFileType("ASCII");
		assertEquals(226, c.putString("hello", "t.txt"));
		Files.writeString(local.resolve("up"), " world");
		// putFile onto an existing name appends rather than replaces here, as the "hello world"
		// check that follows shows.
		assertEquals(226, c.putFile(local.resolve("up").toString(), "t.txt"));
		assertEquals("hello world", c.getString("t.txt"));
		assertTrue(c.makeRemoteDirectory("sub"));
		// listFile order is not relied on, so the result is sorted. The subdirectory is left out
		// of listFile, listDir returns only it, and listAll returns all three entries.
		assertArrayEquals(new String[] { "b.bin", "t.txt" }, sorted(c.listFile(".")));
		assertArrayEquals(new String[] { "sub" }, c.listDir("."));
		assertEquals(3, c.listAll("/d").length);
		assertTrue(c.deleteRemoteFile("t.txt"));
		// A second delete of the same file gives false. Reading it gives null from getString and
		// -1 from getFile, with no exception.
		assertFalse(c.deleteRemoteFile("t.txt"));
		assertNull(c.getString("t.txt"));
		assertEquals(-1, c.getFile("t.txt", local.resolve("gone").toString()));
		// executeCommand returns the raw reply code, 257 for PWD, and getOutput keeps the reply
		// text.
		assertEquals(257, c.executeCommand("PWD", null));
		assertTrue(c.getOutput().contains("/d"));
		c.disconnect();
		assertFalse(c.isConnected());
	}

	@Test
	void refusedLoginAndWrites(@TempDir Path local) throws Exception {
		JFTPClient c = new JFTPClient();
		c.connect("127.0.0.1", port);
		// A wrong password gives false rather than an exception, and getReplyCode keeps the
		// server's 530.
		assertFalse(c.login("bob", "wrong", null));
		assertEquals(530, c.getReplyCode());
		c.disconnect();
		JFTPClient ro = login("ro");
		// Uploads without WritePermission return -1, and no file reaches the shared home. A
		// missing local source file throws IOException instead.
		assertEquals(-1, ro.putBinary(new Number[] { 1 }, "x.bin"));
		assertEquals(-1, ro.putString("x", "x.txt"));
		assertThrows(IOException.class, () -> ro.putFile(local.resolve("missing").toString(), "y"));
		assertFalse(new File(home.toFile(), "x.bin").exists());
		ro.disconnect();
	}

	@Test
	void silentAndDroppingServers() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			JFTPClient c = new JFTPClient();
			// The socket connects through the backlog but is never accepted, so no greeting
			// arrives. The 300 ms timeout bounds that wait, and the cause is expected to be
			// SocketTimeoutException.
			c.setConnectTimeout(300);
			// accepted by the backlog but never greeted
			IOException e = assertThrows(IOException.class, () -> c.connect("127.0.0.1", silent.getLocalPort()));
			assertInstanceOf(java.net.SocketTimeoutException.class, e.getCause());
		}
		try (ServerSocket dropping = new ServerSocket(0)) {
			// Accepts one client, sends a 220 greeting and closes at once, so the client holds a
			// session that is already gone.
			new Thread(() -> {
				try (java.net.Socket s = dropping.accept()) {
					s.getOutputStream().write("220 hi\r\n".getBytes());
				} catch (IOException e) {
					// the client has gone
				}
			}).start();
			JFTPClient c = new JFTPClient();
			c.connect("127.0.0.1", dropping.getLocalPort());
			// Gives the server thread time to close its end before disconnect runs.
			Thread.sleep(200);
			// logout fails on the closed session, the socket is closed anyway
			c.disconnect();
			assertFalse(c.isConnected());
		}
	}

	/**
	 * Sorts in place and returns the same array.
	 */
	static String[] sorted(String[] a) {
		java.util.Arrays.sort(a);
		return a;
	}
}
