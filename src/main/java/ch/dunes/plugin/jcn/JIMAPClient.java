/*
 * Passes IMAP commands through to a commons-net IMAPClient held by the JSocketClient base, with
 * one method per command. Connecting, timeouts and TLS come from the base class. Each command
 * method returns the library's boolean result for that command. The server's response is read
 * afterwards with getReply or getReplyLines, which reflect only the most recent command. Per the
 * IMAP standard, mailbox commands such as fetch, store and expunge act on the mailbox chosen by an
 * earlier select or examine.
 */
package ch.dunes.plugin.jcn;

import java.io.IOException;

import org.apache.commons.net.imap.IMAPClient;

public class JIMAPClient extends JSocketClient<IMAPClient> {

	public JIMAPClient() {
		super(new IMAPClient());
	}

	protected JIMAPClient(IMAPClient sclient) {
		// A null argument falls back to a new client, so the base class always receives a non-null
		// one.
		super(sclient == null ? new IMAPClient() : sclient);
	}

	public boolean login(String username, String password) throws IOException {
		return getClient().login(username, password);
	}
	
	public boolean logout() throws IOException {
		return getClient().logout();
	}

	public boolean close() throws IOException {
		return getClient().close();
	}

	public boolean append(String mailboxName, String message) throws IOException {
		// Null flags and date-time leave those optional parts out of the APPEND command.
		return getClient().append(mailboxName, null, null, message);
	}

	/**
	 * flags and datetime are passed as given; null leaves either one out, as in append.
	 */
	public boolean appendWithOptions(String mailboxName, String flags, String datetime, String message) throws IOException {
		return getClient().append(mailboxName, flags, datetime, message);
	}

	public boolean capability() throws IOException {
		return getClient().capability();
	}

	public boolean check() throws IOException {
		return getClient().check();
	}

	public boolean copy(String sequenceSet, String mailboxName) throws IOException {
		return getClient().copy(sequenceSet, mailboxName);
	}

	public boolean create(String mailboxName) throws IOException {
		return getClient().create(mailboxName);
	}

	public boolean delete(String mailboxName) throws IOException {
		return getClient().delete(mailboxName);
	}

	public boolean examine(String mailboxName) throws IOException {
		return getClient().examine(mailboxName);
	}

	public boolean expunge() throws IOException {
		return getClient().expunge();
	}

	public boolean fetch(String sequenceSet, String itemNames) throws IOException {
		return getClient().fetch(sequenceSet, itemNames);
	}

	public boolean list(String refName, String mailboxName) throws IOException {
		return getClient().list(refName, mailboxName);
	}

	public boolean lsub(String refName, String mailboxName) throws IOException {
		return getClient().lsub(refName, mailboxName);
	}

	public boolean noop() throws IOException {
		return getClient().noop();
	}

	public boolean rename(String oldMailboxName, String newMailboxName) throws IOException {
		return getClient().rename(oldMailboxName, newMailboxName);
	}

	public boolean search(String criteria) throws IOException {
		return getClient().search(criteria);
	}

	public boolean searchCharset(String charset, String criteria) throws IOException {
		// Same as search, but the criteria are sent with the named charset. The arguments are
		// joined here: commons-net's search(charset, criteria) leaves out the space between them.
		return getClient().search("CHARSET " + charset + " " + criteria);
	}

	public boolean select(String mailboxName) throws IOException {
		return getClient().select(mailboxName);
	}

	/**
	 * Each entry of itemNames names one status item to request for the mailbox.
	 */
	public boolean status(String mailboxName, String[] itemNames) throws IOException {
		return getClient().status(mailboxName, itemNames);
	}

	public boolean store(String sequenceSet, String itemNames, String itemValues) throws IOException {
		return getClient().store(sequenceSet, itemNames, itemValues);
	}

	public boolean subscribe(String mailboxName) throws IOException {
		return getClient().subscribe(mailboxName);
	}

	public boolean unsubscribe(String mailboxName) throws IOException {
		return getClient().unsubscribe(mailboxName);
	}

	public boolean uid(String command, String commandArgs) throws IOException {
		// Sends command prefixed with UID, so its arguments refer to message UIDs rather than
		// sequence numbers.
		return getClient().uid(command, commandArgs);
	}

	public String getReply() {
		// The whole last reply as one string; getReplyLines gives the same reply split into lines.
		return getClient().getReplyString();
	}

	public String[] getReplyLines() {
		return getClient().getReplyStrings();
	}

}
