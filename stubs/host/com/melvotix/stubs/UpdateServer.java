/*
 * Stand-in for the update server: a loopback HTTP server that the JVM uses as its HTTP proxy
 * (http.proxyHost / http.proxyPort), so the app's own URLs stay as written. It serves the files
 * of a folder by the path of the URL asked for, and 404 for the rest.
 */
package com.melvotix.stubs;

import java.io.Closeable;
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

public class UpdateServer implements Closeable {
	private final ServerSocket server;
	private final Path root;

	public UpdateServer(Path root) throws IOException {
		this.root = root;
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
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

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			String requestLine = readLine(in);
			while (readLine(in).length() > 0) {
				// headers are not needed
			}
			String[] parts = requestLine.split(" ");
			Path file = parts.length > 1 ? root.resolve("." + URI.create(parts[1]).getPath()).normalize() : root;
			OutputStream out = s.getOutputStream();
			if (file.startsWith(root) && Files.isRegularFile(file)) {
				byte[] body = Files.readAllBytes(file);
				out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
						.getBytes(StandardCharsets.US_ASCII));
				out.write(body);
			} else {
				out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
						.getBytes(StandardCharsets.US_ASCII));
			}
			out.flush();
		} catch (IOException | IllegalArgumentException e) {
			// the app went away
		}
	}

	/** One line of an HTTP request, without its line end. */
	static String readLine(InputStream in) throws IOException {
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
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.close();
	}
}
