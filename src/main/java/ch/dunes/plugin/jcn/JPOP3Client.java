package ch.dunes.plugin.jcn;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.net.pop3.POP3Client;
import org.apache.commons.net.pop3.POP3MessageInfo;

/**
 * Wraps a commons-net POP3Client. The state-changing calls return nothing, so outcomes must be
 * read through getOutput or getState.
 */
public class JPOP3Client extends JSocketClient<POP3Client> {

	public JPOP3Client() {
		super(new POP3Client());
	}
	
	public JPOP3Client(POP3Client popClient) {
		// popClient must not be null, because the base constructor sets timeouts on it
		// immediately.
		super(popClient);
	}
	
	public JPOP3Client(String hostname) throws IOException {
		this();
		// A null port connects to the POP3 client's default port.
		connect(hostname, null);
	}

	/**
	 * POP3-Login with pop user/password.
	 * 
	 * @param username
	 *            Username to use.
	 * @param password
	 *            Password to use.
	 * @return success
	 * @throws IOException
	 */
	public boolean login(String username,
			String password) throws IOException {
		return getClient().login(username, password);
	}

	/**
	 * POP3-Login with secret.
	 * 
	 * @param username
	 *            Username to use.
	 * @param timestamp
	 *            Timestamp to use as initializer to MD5 digest.
	 * @param secrets
	 *            Secret to use.
	 * @return success
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	public boolean loginWithSecret(String username,
			String timestamp,
			String secrets) throws IOException,
			NoSuchAlgorithmException {
		return getClient().login(username, timestamp, secrets);
	}
	
	/**
	 * Get current authentication state of pop client.
	 * 
	 * @return State.
	 */
	public int getState() {
		return getClient().getState();
	}

	/**
	 * Executes the POP3 command QUIT. To close the connection
	 * use disconnect().
	 * 
	 * @throws IOException
	 */
	public void logout() throws IOException {
		getClient().logout();
	}

	/**
	 * Return number of Mails.
	 * 
	 * @return number of messages, or -1 when the STAT command fails (as before login).
	 * @throws IOException
	 */
	public int messageCount() throws IOException {
		POP3MessageInfo info = getClient().status();
		if (info == null) {
			return -1;
		}
		return info.number;
	}

	/**
	 * Lists all Mails. Return headerinformation about all Mails on server.
	 * 
	 * @return array of headers
	 */
	public JPOP3Message[] listMessages() throws IOException {
		POP3Client client = getClient();
		POP3MessageInfo[] infos = client.listMessages();
		// Null means the LIST command failed. An empty mailbox gives an empty array.
		if (infos == null) {
			return null;
		}
		JPOP3Message[] result = new JPOP3Message[infos.length];
		for (int i = 0; i < infos.length; i++) {
			// Each message fetches its own headers at construction, so this costs one TOP round
			// trip per message on the same connection.
			result[i] = new JPOP3Message(infos[i].number, client);
		}
		return result;
	}

	public String getOutput() {
		StringBuffer result = new StringBuffer();
		String[] lines = getClient().getReplyStrings();
		// Unlike the FTP wrapper, this returns null when there are no reply lines.
		if (lines == null) {
			return null;
		}
		for (int i = 0; i < lines.length; i++) {
			result.append(lines[i]).append('\n');
		}
		return result.toString();
	}

	public void noop() throws IOException {
		getClient().noop();
	}

	public void reset() throws IOException {
		getClient().reset();
	}
	
	public static void main(String args[]) {
		try {
			JPOP3Client c = new JPOP3Client();
			c.enableSSL(true);
			c.connect("mail.example", 110);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
