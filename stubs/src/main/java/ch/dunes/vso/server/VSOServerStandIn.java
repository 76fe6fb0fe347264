// Stand-in for the orchestration server (a whole server, not rebuilt here): a separate process on
// loopback HTTPS with a self-signed key made at start. It serves the REST "about" resource that
// VCOVersionValidator reads (version "X.Y.Z (X.Y.Z.BUILD)" from DynamicInfo) and the factory that
// the client calls over Spring's HTTP invoker (/factory), for the users of its data file.
package ch.dunes.vso.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import ch.dunes.net.NetworkPort;
import ch.dunes.util.DynamicInfo;

public class VSOServerStandIn {
	private final HttpsServer server;

	/**
	 * Starts the server on the loopback port (0: a free one) for the data, reporting the version.
	 */
	public VSOServerStandIn(int port, Properties data, String version) throws Exception {
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
		server.createContext("/vco/api/about", exchange -> {
			byte[] body = ("<about><version>" + version + "</version></about>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/xml");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/factory", new FactoryExporter(new ServerVSOFactory(data)));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The version text of this build: "X.Y.Z (X.Y.Z.BUILD)".
	 */
	public static String buildVersion() {
		String v = DynamicInfo.getApplicationVersion();
		return v + " (" + v + "." + DynamicInfo.getBuildNumber() + ")";
	}

	/**
	 * The data file, or the one that ships with the stand-in when the path is null.
	 */
	public static Properties loadData(String path) throws Exception {
		Properties data = new Properties();
		try (InputStream in = path == null ? VSOServerStandIn.class.getResourceAsStream("server-data.properties")
				: new FileInputStream(path)) {
			data.load(in);
		}
		return data;
	}

	/**
	 * A TLS context with a new RSA key and self-signed certificate, made by the JDK's keytool.
	 */
	private static SSLContext selfSignedContext() throws Exception {
		File store = File.createTempFile("standin", ".p12");
		store.delete();
		store.deleteOnExit();
		char[] pass = "standin".toCharArray();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(pass))
				.redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		if (p.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/**
	 * Arguments: [port [data file]]; the port defaults to the server's HTTPS port.
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : NetworkPort.getServerHttpsPort();
		VSOServerStandIn server = new VSOServerStandIn(port, loadData(args.length > 1 ? args[1] : null), buildVersion());
		System.out.println("Server stand-in " + buildVersion() + " on https://127.0.0.1:" + server.getPort());
	}
}
