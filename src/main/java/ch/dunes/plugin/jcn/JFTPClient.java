/*
 * Wraps a commons-net FTPClient, held by the JSocketClient base, in calls that connect, log in,
 * upload and download files, strings and byte arrays, list and delete remote entries, and send raw
 * commands. The other methods act on the session that connect opens. connect drops that session
 * itself when the server's greeting is not a positive completion. Transfers report success as the
 * reply code of the finished command, or -1 when the library reports failure; getString returns
 * null instead. disconnect sends QUIT and then closes the socket without throwing.
 */
package ch.dunes.plugin.jcn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class JFTPClient extends JSocketClient<FTPClient> {

	public JFTPClient() {
		super(new FTPClient());
	}

	/**
	 * Passing a null port makes the base class fall back to the client's default FTP port.
	 */
	public JFTPClient(String host) throws IOException {
		this();
		connect(host, null);
	}

	@Override
	public final void connect(String host, Number port) throws IOException {
		super.connect(host, port);
		int reply = getClient().getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply)) {
			getClient().disconnect();
			throw new IOException("FTP server connection refused ("
					+ getClient().getReplyCode() + " "
					+ getClient().getReplyString() + ").");
		}
	}

	public int getReplyCode() {
		return getClient().getReplyCode();
	}

	/**
	 * Every line of the last reply gets a trailing newline, so a two-line reply "a" and "b"
	 * becomes "a\nb\n".
	 */
	public String getOutput() {
		StringBuffer result = new StringBuffer();
		String[] lines = getClient().getReplyStrings();
		for (int i = 0; i < lines.length; i++) {
			result.append(lines[i]).append('\n');
		}
		return result.toString();
	}

	public String getStatus() throws IOException {
		return getClient().getStatus();
	}

	@Deprecated
	public String getState() throws IOException {
		return getClient().getStatus();
	}

	public void setCwd(String dir) throws IOException {
		getClient().cwd(dir);
	}

	public String getCwd() throws IOException {
		return getClient().printWorkingDirectory();
	}

	public boolean login(String username, String password, String account)
			throws IOException {
		return getClient().login(username, password, account);
	}

	/**
	 * Only "BIN", in any letter case, selects binary; every other value, null included, selects
	 * ASCII.
	 */
	public void setFileType(String value) throws IOException {
		if ("BIN".equalsIgnoreCase(value)) {
			getClient().setFileType(FTPClient.BINARY_FILE_TYPE);
		} else {
			getClient().setFileType(FTPClient.ASCII_FILE_TYPE);
		}
	}

	/**
	 * Uses APPE, so an existing remote file is extended rather than replaced. The local path is
	 * checked to exist and be a regular file before any transfer, and the input stream is closed
	 * even when the transfer throws.
	 */
	public int putFile(
			String localFile,
			String remoteFile)
			throws IOException {
		boolean result = false;
		File f = new File(localFile);
		if (!f.exists()) {
			throw new FileNotFoundException(localFile);
		}
		if (!f.isFile()) {
			throw new IOException(localFile + " is not a file");
		}
		FileInputStream in = new FileInputStream(f);
		try {
			result = getClient().appendFile(remoteFile, in);
		} finally {
			in.close();
		}
		if (result) {
			return getClient().getReplyCode();
		}
		return -1;
	}

	/**
	 * Each Number is sent as one byte: write keeps only the low 8 bits of intValue, so 300 is sent
	 * as 44. A null stream means the server refused the data connection.
	 */
	public int putBinary(
			Number[] bin,
			String remoteFile)
			throws IOException {
		OutputStream out = getClient().appendFileStream(remoteFile);
		if (out == null) {
			return -1;
		}
		try {
			for (int i = 0; i < bin.length; i++) {

				out.write(bin[i].intValue());
			}
		} finally {
			out.close();
		}
		// The transfer's final reply is read only after the stream is closed.
		if (!getClient().completePendingCommand()) {
			return -1;
		}
		return getClient().getReplyCode();
	}

	/**
	 * The string is encoded with the platform default charset and appended like putFile.
	 */
	public int putString(
			String content,
			String remoteFile)
			throws IOException {
		boolean result = false;
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes());
		try {
			 result = getClient().appendFile(remoteFile, in);
		} finally {
			in.close();
		}
		if (result) {
			return getClient().getReplyCode();
		}
		return -1;
	}

	public int getFile(
			String remoteFile,
			String localFile)
			throws IOException {
		boolean result = false;
		// Opening without append truncates an existing local file before the download starts, even
		// if the download then fails.
		FileOutputStream out = new FileOutputStream(localFile, false);
		try {
			result = getClient().retrieveFile(remoteFile, out);
		} finally {
			out.close();
		}
		if (result) {
			return getClient().getReplyCode();
		}
		return -1;
	}

	public String getString(
			String remoteFile)
			throws IOException {
		boolean result = false;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			result = getClient().retrieveFile(remoteFile, out);
		} finally {
			out.close();
		}
		if (result) {
			// Decodes the downloaded bytes with the platform default charset.
			return out.toString();
		}
		return null;
	}

	public String[] listAll(
			String base)
			throws IOException {
		// Mask 3 sets both bits, so files and directories are returned.
		return list(base, 3);
	}

	public String[] listFile(
			String base)
			throws IOException {
		return list(base, 1);
	}

	public String[] listDir(
			String base)
			throws IOException {
		return list(base, 2);
	}

	/**
	 * type is a bit mask: bit 1 selects files, bit 2 selects directories, and an entry is kept
	 * when either selected bit matches. Entries that are neither, such as symbolic links, are
	 * never returned. Only bare names are collected, not paths.
	 */
	private String[] list(String base, int type) throws IOException {
		FTPFile[] files = getClient().listFiles(base);
		List<String> result = new ArrayList<String>(files.length);
		for (FTPFile file : files) {
			boolean addIt = false;
			if ((type & 1) > 0 && file.isFile()) {
				addIt = true;
			}
			if ((type & 2) > 0 && file.isDirectory()) {
				addIt = true;
			}
			if (addIt) {
				result.add(file.getName());
			}
		}
		return result.toArray(new String[result.size()]);
	}

	public boolean deleteRemoteFile(
			String filename)
			throws IOException {
		return getClient().deleteFile(filename);
	}

	public boolean makeRemoteDirectory(
			String directory)
			throws IOException {
		return getClient().makeDirectory(directory);
	}

	public int executeCommand(
			String cmd,
			String args)
			throws IOException {
		// Sends the command verbatim and returns the code of the reply read for it.
		getClient().sendCommand(cmd, args);
		return getClient().getReplyCode();
	}

	@Override
	public void disconnect() {
		try {
			getClient().logout();
		} catch (IOException e) {
			// a failed logout, as on a session the server has closed, still closes the socket
		}
		try {
			super.disconnect();
		} catch (IOException e) {
			// failures on logout or disconnect are ignored
		}
	}
}
