// Stand-in for the server's REST client library: sessions over HTTPS with the SSL context and
// host name check that subclasses choose (the "unsecure" ones accept any certificate and host).
package com.vmware.o11n.sdk.rest.client;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

import com.vmware.o11n.sdk.rest.client.authentication.UsernamePasswordAuthentication;

public class DefaultVcoSessionFactory implements VcoSessionFactory {
	private final URI apiBase;

	public DefaultVcoSessionFactory(URI apiBase) {
		this.apiBase = apiBase;
	}

	@Override
	public VcoSession newSession(UsernamePasswordAuthentication authentication) {
		final SSLContext sslContext;
		try {
			sslContext = newSSLContext();
		} catch (KeyManagementException | NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		final HostnameVerifier verifier = newHostnameVerifier();
		SimpleClientHttpRequestFactory requests = new SimpleClientHttpRequestFactory() {
			@Override
			protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
				if (connection instanceof HttpsURLConnection) {
					((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
					((HttpsURLConnection) connection).setHostnameVerifier(verifier);
				}
				super.prepareConnection(connection, httpMethod);
			}
		};
		return new VcoSession(apiBase, new RestTemplate(requests), authentication);
	}

	protected HostnameVerifier newHostnameVerifier() {
		return HttpsURLConnection.getDefaultHostnameVerifier();
	}

	protected SSLContext newSSLContext() throws KeyManagementException, NoSuchAlgorithmException {
		return SSLContext.getDefault();
	}

	public static HostnameVerifier newUnsecureHostnameVerifier() {
		return (hostname, session) -> true;
	}

	public static SSLContext newUnsecureSSLContext() throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, new SecureRandom());
		return context;
	}
}
