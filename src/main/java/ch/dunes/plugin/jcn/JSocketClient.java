/*
 * Base for the protocol wrappers: owns one commons-net SocketClient subtype and sets its connect
 * and default timeouts to ten minutes at construction. Subclasses reach the client only through
 * getClient. Socket options need an open connection, and assureConnected throws
 * IllegalStateException otherwise. The timeout accessors instead pick the live socket when
 * connected, or else the default applied to the next connection. enableSSL must be called before
 * connect, because the socket factory is used when the socket is created.
 */
package ch.dunes.plugin.jcn;

import java.io.IOException;
import java.net.SocketException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.net.SocketClient;

abstract class JSocketClient<T extends SocketClient> {

	/**
	 * 10 minutes converted to milliseconds is 600000.
	 */
	private static final int DEFAULT_TIMEOUT =
		(int) TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES);
	private final T client;
    
    protected JSocketClient(T sclient) {
        client = sclient;
        client.setConnectTimeout(DEFAULT_TIMEOUT);
        client.setDefaultTimeout(DEFAULT_TIMEOUT);
    }
    
    protected T getClient() {
        return client;
    }
    
	public void connect(String host, Number port) throws IOException {
        // A null, zero or negative port falls back to the protocol's default, for example 21 for
        // FTP.
        int iport = port == null ? -1 : port.intValue();
		if (iport <= 0) {
			iport = getClient().getDefaultPort();
		}
		client.connect(host, iport);
	}
	
	public void disconnect() throws IOException {
        getClient().disconnect();
	}
	
	public final void setConnectTimeout(int val) throws SocketException {
		client.setConnectTimeout(val);
	}
	
	public final int getConnectTimeout() throws SocketException {
		return client.getConnectTimeout();
	}
	
	/**
	 * While connected only the open socket's read timeout changes; otherwise the value becomes the
	 * default for the next connection.
	 */
	public final void setTimeout(int timeout) throws SocketException {
        if (client.isConnected()) {
            client.setSoTimeout(timeout);
        } else {
            client.setDefaultTimeout(timeout);
        }
    }

    public final int getTimeout() throws SocketException {
        if (client.isConnected()) {
            return client.getSoTimeout();
        }
        return client.getDefaultTimeout();
    }

    public final void setTcpNoDelay(boolean flag) throws SocketException {
        assureConnected();
        client.setTcpNoDelay(flag);
    }

    public final boolean getTcpNoDelay() throws SocketException {
        assureConnected();
        return client.getTcpNoDelay();
    }

    /**
     * null turns lingering off; a value n turns it on with a linger time of n seconds.
     */
    public final void setSoLinger(Integer val) throws SocketException {
        assureConnected();
        client.setSoLinger(val != null, val != null ? val.intValue() : 0);
    }

    public final int getSoLinger() throws SocketException {
        assureConnected();
        return client.getSoLinger();
    }
    
    private void assureConnected() {
        if (!client.isConnected()) {
            throw new IllegalStateException("Not connected");
        }
    }

    public final boolean isAvailable() {
        return client.isAvailable();
    }

    public final boolean isConnected() {
        return client.isConnected();
    }
    
	public final void enableSSL(boolean flag) {
		// false resets to the library's default plain socket factory.
		if (flag) {
			client.setSocketFactory(SSLSocketFactory.getDefault());
		} else {
			client.setSocketFactory(null);
		}
	}
    
}
