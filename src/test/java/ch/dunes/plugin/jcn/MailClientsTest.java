/*
 * Exercises JPOP3Client, JPOP3Message and JIMAPClient against a GreenMail server started once for
 * the class, plus two hand-written socket servers for cases GreenMail does not give. Before every
 * test the mailboxes are purged and the same two messages are delivered to ann, so message numbers
 * and counts match in each test. The POP3 tests cover header parsing, deletion, refused logins,
 * SSL with and without a trusting default context, connect timeout, APOP, and refused TOP and
 * RETR. The IMAP test walks one session through commands where each step depends on the one
 * before.
 */
package ch.dunes.plugin.jcn;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

/** GreenMail (POP3, POP3S, IMAP) on free loopback ports, seeded through its API. */
class MailClientsTest {

	static GreenMail mail;
	static GreenMailUser ann;

	@BeforeAll
	static void start() {
		// dynamicPort moves every protocol of ServerSetupTest.ALL onto free ports, which are read
		// back through getPop3, getPop3s and getImap.
		mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.ALL));
		mail.start();
		ann = mail.setUser("ann@localhost", "ann", "pw");
	}

	@AfterAll
	static void stop() {
		mail.stop();
	}

	@BeforeEach
	void seed() throws Exception {
		mail.purgeEmailFromAllMailboxes();
		// The "Note:" line comes after the blank line, so it is body text, and the test checks
		// that getHeader ignores it. X-Tag has no space after its colon.
		deliver("From: bob@localhost\r\nTo: ann@localhost\r\nSubject: Hi\r\nX-Tag:x1\r\n\r\nNote: first line\r\nsecond\r\n");
		deliver("From: eve@localhost\r\nTo: ann@localhost\r\nSubject: Two\r\n\r\nbody two\r\n");
	}

	static void deliver(String raw) throws Exception {
		// Parses the raw text as a MIME message with an empty-property Session and puts it
		// straight into ann's mailbox, without SMTP.
		ann.deliver(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.getBytes())));
	}

	static JPOP3Client pop(boolean ssl) throws Exception {
		JPOP3Client c = new JPOP3Client();
		// enableSSL is set before connect, which picks the POP3S or plain POP3 port.
		c.enableSSL(ssl);
		c.connect("127.0.0.1", ssl ? mail.getPop3s().getPort() : mail.getPop3().getPort());
		return c;
	}

	@Test
	void pop3CountsListsReadsAndDeletes() throws Exception {
		JPOP3Client c = pop(false);
		assertTrue(c.login("ann", "pw"));
		assertEquals(2, c.messageCount());
		JPOP3Message[] m = c.listMessages();
		assertEquals("bob@localhost", m[0].getFrom());
		assertEquals("ann@localhost", m[0].getTo());
		assertEquals("Hi", m[0].getSubject());
		assertEquals("x1", m[0].getHeader("X-Tag"));
		assertNull(m[0].getHeader("Note"));
		assertTrue(m[0].getBody().contains("Note: first line"));
		assertEquals("Two", m[1].getSubject());
		// messageCount sees the deletion in the same session. The second session still finds only
		// "Two", so logout committed the deletion.
		m[0].deleteFromServer();
		assertEquals(1, c.messageCount());
		c.noop();
		assertTrue(c.getOutput().startsWith("+OK"));
		c.logout();
		c.disconnect();
		c = pop(false);
		assertTrue(c.login("ann", "pw"));
		assertEquals(1, c.messageCount());
		assertEquals("Two", c.listMessages()[0].getSubject());
		c.disconnect();
	}

	@Test
	void pop3RefusedLoginSslAndTimeout() throws Exception {
		JPOP3Client c = pop(false);
		assertFalse(c.login("ann", "bad"));
		assertTrue(c.getOutput().startsWith("-ERR"));
		c.disconnect();
		// The default SSL context does not trust GreenMail's certificate, so the handshake fails
		// with SSLException.
		assertThrows(SSLException.class, () -> pop(true));
		SSLContext saved = SSLContext.getDefault();
		SSLContext trustAll = SSLContext.getInstance("TLS");
		trustAll.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) { }
			public void checkServerTrusted(X509Certificate[] c, String a) { }
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		} }, null);
		// Replaces the JVM-wide default SSLContext with one that accepts any certificate. The
		// finally block restores the saved context so later tests keep the normal trust.
		SSLContext.setDefault(trustAll);
		try {
			c = pop(true);
			assertTrue(c.login("ann", "pw"));
			assertEquals(2, c.messageCount());
			c.disconnect();
		} finally {
			SSLContext.setDefault(saved);
		}
		try (ServerSocket silent = new ServerSocket(0)) {
			JPOP3Client s = new JPOP3Client();
			// The socket is never accepted and sends no greeting, so connect waits out the 300 ms
			// timeout and throws SocketTimeoutException.
			s.setTimeout(300);
			assertThrows(SocketTimeoutException.class, () -> s.connect("127.0.0.1", silent.getLocalPort()));
		}
	}

	@Test
	void pop3ApopAndRefusedMessage() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			Thread t = new Thread(() -> {
				try (Socket s = server.accept()) {
					PrintWriter out = new PrintWriter(s.getOutputStream(), true);
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					out.print("+OK ready <1.2@host>\r\n");
					out.flush();
					// The expected APOP digest is the MD5 of the greeting timestamp followed by
					// the secret, as lowercase hex.
					String digest = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest("<1.2@host>tanstaaf".getBytes()));
					for (String line; (line = in.readLine()) != null;) {
						// Answers +OK only to the correct APOP line, and a one-entry listing to
						// LIST. Every other line gets -ERR, including TOP and RETR.
						out.print((line.equals("APOP ann " + digest) ? "+OK" : line.equals("LIST") ? "+OK\r\n1 10\r\n." : "-ERR") + "\r\n");
						out.flush();
					}
				} catch (Exception e) {
					// the client has gone
				}
			});
			t.start();
			JPOP3Client c = new JPOP3Client();
			c.connect("127.0.0.1", server.getLocalPort());
			// The wrong secret yields a different digest and -ERR. The client can still try again
			// on the same connection.
			assertFalse(c.loginWithSecret("ann", "<1.2@host>", "wrong"));
			assertTrue(c.loginWithSecret("ann", "<1.2@host>", "tanstaaf"));
			// A successful APOP moves the client into TRANSACTION_STATE.
			assertEquals(org.apache.commons.net.pop3.POP3.TRANSACTION_STATE, c.getState());
			// the server refuses TOP and RETR
			JPOP3Message m = c.listMessages()[0];
			// With TOP and RETR refused, getSubject and getBody return null instead of throwing.
			assertNull(m.getSubject());
			assertNull(m.getBody());
			c.disconnect();
			t.join(2000);
		}
	}

	@Test
	void imapCommands() throws Exception {
		JIMAPClient c = new JIMAPClient();
		c.connect("127.0.0.1", mail.getImap().getPort());
		assertFalse(c.login("ann", "bad"));
		assertTrue(c.login("ann", "pw"));
		assertTrue(c.capability());
		assertTrue(c.getReply().contains("IMAP4rev1"));
		assertTrue(c.noop());
		assertTrue(c.create("A"));
		assertTrue(c.rename("A", "B"));
		assertTrue(c.subscribe("B"));
		assertTrue(c.lsub("", "*"));
		assertTrue(c.getReply().contains("B"));
		assertTrue(c.unsubscribe("B"));
		assertTrue(c.list("", "*"));
		// getReplyLines gives the reply line by line, and joined together the lines include INBOX.
		assertTrue(String.join("\n", c.getReplyLines()).contains("INBOX"));
		assertTrue(c.append("B", "Subject: a\r\n\r\nappended\r\n"));
		assertTrue(c.appendWithOptions("B", "(\\Seen)", "01-Jan-2024 10:00:00 +0000", "Subject: b\r\n\r\nb\r\n"));
		assertTrue(c.status("B", new String[] { "MESSAGES" }));
		// The two appends into B make its status count 2.
		assertTrue(c.getReply().contains("MESSAGES 2"));
		assertTrue(c.examine("INBOX"));
		assertTrue(c.select("INBOX"));
		// Message numbers follow the seeding order: "Hi" is 1 and "Two" is 2.
		assertTrue(c.search("SUBJECT Two"));
		assertTrue(c.getReply().contains("SEARCH 2"));
		assertTrue(c.searchCharset("UTF-8", "SUBJECT Hi"));
		assertTrue(c.getReply().contains("SEARCH 1"));
		assertTrue(c.fetch("1", "BODY[HEADER.FIELDS (SUBJECT)]"));
		assertTrue(c.getReply().contains("Subject: Hi"));
		assertTrue(c.copy("1", "B"));
		assertTrue(c.uid("FETCH", "1:* (FLAGS)"));
		// Flags message 1 as deleted. Check, then expunge removes it, so the INBOX status
		// afterwards shows one message.
		assertTrue(c.store("1", "+FLAGS", "(\\Deleted)"));
		assertTrue(c.check());
		assertTrue(c.expunge());
		assertTrue(c.close());
		assertTrue(c.status("INBOX", new String[] { "MESSAGES" }));
		assertTrue(c.getReply().contains("MESSAGES 1"));
		assertTrue(c.delete("B"));
		// Selecting the deleted mailbox is refused and returns false.
		assertFalse(c.select("B"));
		assertTrue(c.logout());
		c.disconnect();
	}
}
