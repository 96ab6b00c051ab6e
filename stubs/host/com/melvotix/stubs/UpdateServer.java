/*
 * Stand-in for the update server: a loopback server that the JVM uses as its HTTPS proxy
 * (https.proxyHost / https.proxyPort, and http's too), so the app's own URLs stay as written. It
 * answers each CONNECT tunnel with TLS under a certificate for HOST, made once by the JDK's keytool
 * and trusted through HttpsURLConnection's default socket factory, and serves inside it the files
 * of a folder by the path of the URL asked for, and 404 for the rest. Plain HTTP gets 404.
 */
package com.melvotix.stubs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class UpdateServer implements Closeable {
	/** The host whose certificate the server holds. */
	private static final String HOST = "updates.example";
	private static final char[] PASSWORD = "update".toCharArray();
	private static SSLContext tls;

	private final ServerSocket server;
	private final Path root;

	public UpdateServer(Path root) throws IOException {
		this.root = root;
		trustHost();
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", String.valueOf(server.getLocalPort()));
		}
		Thread accepter = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket), "update-connection").start();
				} catch (IOException e) {
					return;
				}
			}
		}, "update-server");
		accepter.setDaemon(true);
		accepter.start();
	}

	/** Makes the key pair and certificate for HOST once, and has HTTPS clients trust it. */
	private static synchronized void trustHost() throws IOException {
		try {
			if (tls == null) {
				File store = File.createTempFile("update", ".p12");
				store.delete();
				store.deleteOnExit();
				Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
						"-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
						"-alias", HOST, "-keyalg", "RSA", "-keysize", "2048", "-validity", "7", "-dname", "CN=" + HOST,
						"-ext", "san=dns:" + HOST).redirectErrorStream(true).start();
				String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				if (keytool.waitFor() != 0) {
					throw new IOException("keytool: " + output);
				}
				KeyStore keys = KeyStore.getInstance("PKCS12");
				try (InputStream in = Files.newInputStream(store.toPath())) {
					keys.load(in, PASSWORD);
				}
				KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
				keyManagers.init(keys, PASSWORD);
				TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
				trustManagers.init(keys);
				SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
				context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
				tls = context;
			}
			HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			String requestLine = readRequestLine(in);
			if (requestLine.startsWith("CONNECT " + HOST + ":")) {
				s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				s.getOutputStream().flush();
				try (Socket secure = tls.getSocketFactory().createSocket(s, null, true)) {
					respond(secure);
				}
			} else {
				notFound(s.getOutputStream());
			}
		} catch (IOException | IllegalArgumentException e) {
			// the app went away
		}
	}

	/** Reads one request inside the tunnel and answers with the file it names. */
	private void respond(Socket s) throws IOException {
		InputStream in = s.getInputStream();
		String requestLine = readRequestLine(in);
		String[] parts = requestLine.split(" ");
		Path file = parts.length > 1 ? root.resolve("." + URI.create(parts[1]).getPath()).normalize() : root;
		OutputStream out = s.getOutputStream();
		if (file.startsWith(root) && Files.isRegularFile(file)) {
			byte[] body = Files.readAllBytes(file);
			out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII));
			out.write(body);
			out.flush();
		} else {
			notFound(out);
		}
	}

	private static void notFound(OutputStream out) throws IOException {
		out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
				.getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	/** The first line of an HTTP request; its headers, not needed, are read past. */
	static String readRequestLine(InputStream in) throws IOException {
		String requestLine = readLine(in);
		while (readLine(in).length() > 0) {
			// headers are not needed
		}
		return requestLine;
	}

	/** One line of an HTTP request, without its line end. */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	@Override
	public void close() throws IOException {
		for (String scheme : new String[] { "http", "https" }) {
			System.clearProperty(scheme + ".proxyHost");
			System.clearProperty(scheme + ".proxyPort");
		}
		server.close();
	}
}
