package ch.dunes.vso.app;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.security.auth.login.LoginException;

import org.springframework.remoting.RemoteAccessException;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.net.NetworkPort;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.sdk.rest.client.DefaultVcoSessionFactory;

/**
 * Logs a user in to a server: the server's factory is reached over HTTPS (Spring HTTP invoker),
 * each call carrying the user's credentials.
 */
public class VSOClientAuthService {
	private static final String FACTORY_URL = "https://%s:%d/factory";

	private final String host;
	private final int port;
	private final IUserToken userToken;

	public VSOClientAuthService(String host, String portText, IUserToken userToken) {
		this.host = host;
		int p = parseServerPort(portText);
		// "8281" gives 8281. "" gives 0 and "abc" gives -1, and both fall back to the default
		// port, as do "0" and "-5".
		this.port = p > 0 ? p : NetworkPort.getServerHttpsPort();
		this.userToken = userToken;
	}

	/**
	 * The port number in the text; 0 when there is none, -1 when it is not a number.
	 */
	public static int parseServerPort(String portText) {
		if (portText == null || portText.trim().isEmpty()) {
			return 0;
		}
		try {
			return Integer.parseInt(portText.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public IVSOFactoryClient login() throws LoginException, RemoteException, DunesServerException {
		HttpInvokerProxyFactoryBean proxy = new HttpInvokerProxyFactoryBean();
		proxy.setServiceUrl(String.format(FACTORY_URL, host, port));
		proxy.setServiceInterface(IVSOFactory.class);
		proxy.setHttpInvokerRequestExecutor(new CredentialsRequestExecutor(userToken));
		// afterPropertiesSet builds the proxy from the settings above, so it must run after the
		// setters and before getObject.
		proxy.afterPropertiesSet();
		IVSOFactory server = (IVSOFactory) proxy.getObject();
		try {
			// This is the first remote call. Transport and HTTP failures arrive as Spring's
			// RemoteAccessException and are rethrown as DunesServerException naming the host; the
			// declared login exceptions pass through unchanged.
			server.login();
		} catch (RemoteAccessException e) {
			throw new DunesServerException(host, e);
		}
		return new VSOFactoryClient(server, userToken, host);
	}

	/**
	 * Sends the user's credentials (HTTP basic) with each call and accepts the server's
	 * self-signed certificate, as the version check does.
	 */
	private static class CredentialsRequestExecutor extends SimpleHttpInvokerRequestExecutor {
		private final String authorization;

		CredentialsRequestExecutor(IUserToken token) {
			// The header is built once for each executor from "user:password"; for user u and
			// password p it is "Basic dTpw".
			String credentials = token.getUsername() + ":" + new String(token.getPassword());
			authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
		}

		@Override
		protected void prepareConnection(HttpURLConnection connection, int contentLength) throws IOException {
			// The superclass sets up the POST request first, and the authorization and TLS
			// settings are then added on every connection.
			super.prepareConnection(connection, contentLength);
			connection.setRequestProperty("Authorization", authorization);
			if (connection instanceof HttpsURLConnection) {
				try {
					((HttpsURLConnection) connection).setSSLSocketFactory(
							DefaultVcoSessionFactory.newUnsecureSSLContext().getSocketFactory());
				} catch (Exception e) {
					// A failure while building the socket factory is wrapped so it fits the
					// IOException this method declares.
					throw new IOException(e);
				}
				((HttpsURLConnection) connection).setHostnameVerifier(DefaultVcoSessionFactory.newUnsecureHostnameVerifier());
			}
		}
	}
}
