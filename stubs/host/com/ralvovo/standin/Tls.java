/*
 * Stand-in of the app's cloud server for tests and the start command: the TLS the app's command
 * link expects (its client trusts any certificate), with a self-signed key made at run time by the
 * JDK's keytool, once per JVM.
 */
package com.ralvovo.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class Tls {

	private static final char[] PASS = "standin".toCharArray();
	private static SSLContext server;

	private Tls() {
	}

	/** The server side: a fresh self-signed RSA key for CN=localhost, made on first use. */
	public static synchronized SSLContext serverContext() throws Exception {
		if (server == null) {
			File store = File.createTempFile("standin-tls", ".p12");
			store.delete();
			store.deleteOnExit();
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-storetype", "PKCS12",
					"-keystore", store.getPath(), "-storepass", new String(PASS), "-keypass", new String(PASS),
					"-ext", "SAN=ip:127.0.0.1,dns:localhost")
					.redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes());
			if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0 || !store.exists()) {
				throw new IllegalStateException("keytool failed: " + out);
			}
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				ks.load(in, PASS);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASS);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			server = ctx;
		}
		return server;
	}

	/** A client that trusts any server, as the app's own does; for tests that talk to the stand-in. */
	public static SSLContext trustAllClient() throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[] {new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		}}, null);
		return ctx;
	}
}
