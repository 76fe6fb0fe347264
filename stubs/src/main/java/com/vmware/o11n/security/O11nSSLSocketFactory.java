/* Stand-in for the orchestration server's SSL socket factory, which JNDI loads by name for ldaps URLs; not the real server's. */
package com.vmware.o11n.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Makes SSL sockets with the JVM's default SSL context, so the certificates it trusts are those of
 * the JVM's trust store (the system property javax.net.ssl.trustStore names another one).
 */
public class O11nSSLSocketFactory extends SocketFactory {
	private final SocketFactory delegate = SSLSocketFactory.getDefault();

	public static SocketFactory getDefault() {
		return new O11nSSLSocketFactory();
	}

	@Override
	public Socket createSocket() throws IOException {
		return delegate.createSocket();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return delegate.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return delegate.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return delegate.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return delegate.createSocket(address, port, localAddress, localPort);
	}
}
