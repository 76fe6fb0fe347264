package ch.dunes.plugin.jcn;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.net.telnet.TelnetClient;

/**
 * Telnet client that sends string or binary content to the connected host
 * and reads the data buffered from it.
 */
public class JTelnetClient extends JSocketClient<TelnetClient> {
    
	public JTelnetClient() {
		this(null);
	}
	public JTelnetClient(String terminal) {
		// A null terminal keeps the TelnetClient's default terminal type.
		super(terminal == null ? new TelnetClient() : new TelnetClient(terminal));
	}

	//Send content
	/**
	 * Sends a binary content to the connected host.
	 * @param num Binary content to send.
	 * @throws IOException
	 */
	public void sendBinary(Number[] num) throws IOException {
		byte[] toSend = new byte[num.length];
		for (int i = 0; i < num.length; i++) {
			// byteValue keeps the low 8 bits, so 256 is sent as 0 and -1 as 0xFF.
			toSend[i] = num[i].byteValue();
		}
	    getClient().getOutputStream().write(toSend);
	    getClient().getOutputStream().flush();
	}
	/**
	 * Sends a string followed by a newline to the connected host.
	 * @param str String to be sent.
	 * @throws IOException
	 */
	public void sendString(String str) throws IOException {
		// Only "\n" is appended, and the text is encoded with the platform default charset.
	    getClient().getOutputStream().write((str + "\n").getBytes());
	    getClient().getOutputStream().flush();
	}

	// Receiving content
	/**
	 * Get the buffered content from the connected host.
	 * @return Receive buffer, or null if nothing is available.
	 * @throws IOException
	 */
	public String receiveAsString() throws IOException {
		InputStream in = getClient().getInputStream();
	    // Never blocks: only what available() reports is read. No data gives null, not an empty
	    // string.
	    int cnt = in.available();
	    if (cnt > 0) {
	        byte[] b = new byte[cnt];
	        int n = in.read(b);
	        return new String(b, 0, n);
	    }
	    return null;
	}

	/**
	 * Get the buffered binary content from the connected host.
	 * @return Received bytes, or null if nothing is available.
	 * @throws IOException
	 */
	public byte[] receiveAsBinary() throws IOException {
		InputStream in = getClient().getInputStream();
	    int cnt = in.available();
	    if (cnt > 0) {
	        byte[] b = new byte[cnt];
	        int n = in.read(b);
	        return Arrays.copyOf(b, n);
	    }
	    return null;
	}

	public boolean waitForData(long timeout) throws IOException, InterruptedException {
		long start = System.currentTimeMillis();
		boolean ok = getClient().getInputStream().available() > 0;
		while (!ok) {
			// Polls every 100 ms, so the wait can overrun the timeout by about one interval. A
			// timeout of 0 still sleeps once.
			Thread.sleep(100);
			if (System.currentTimeMillis() - start > timeout) {
				break;
			}
			ok = getClient().getInputStream().available() > 0;
		}
		// Checked again after the loop, so data that arrives just as the timeout expires still
		// counts.
		return getClient().getInputStream().available() > 0;
	}
}
