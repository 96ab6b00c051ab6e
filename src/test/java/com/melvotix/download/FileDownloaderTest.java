/*
 * Runs FileDownloader against sources that fail and checks that it leaves neither the target nor
 * its ".part" file and never reports 100. One test asks an UpdateServer for a file it does not
 * hold; the other sends plain HTTP through a local socket that promises 1000 body bytes and
 * delivers 400.
 */
package com.melvotix.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melvotix.stubs.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** A download that fails leaves no file behind and never reports 100. */
public class FileDownloaderTest {
	private Path dir;
	/**
	 * Every value the downloader passes to its progress callback, in order.
	 */
	private final List<Integer> progress = new ArrayList<>();

	@Before
	public void setUp() throws IOException {
		dir = Files.createTempDirectory("download");
	}

	@After
	public void tearDown() {
		// Clears the proxy set by aBodyCutShortLeavesNothing, so later tests in the same JVM
		// connect directly.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void aMissingFileLeavesNothing() throws IOException {
		try (UpdateServer server = new UpdateServer(dir)) {
			File target = dir.resolve("out.apk").toFile();
			new FileDownloader(target.getPath()).download("https://updates.example/none.apk", progress::add);
			assertFalse(target.exists());
			assertFalse(progress.contains(100));
		}
	}

	@Test
	public void aBodyCutShortLeavesNothing() throws Exception {
		// Port 0 picks a free port, and binding to loopback keeps the fake proxy local.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Thread proxy = new Thread(() -> {
				try (Socket socket = server.accept()) {
					socket.getInputStream().read(new byte[4096]);
					OutputStream out = socket.getOutputStream();
					// The header promises 1000 bytes, but only 400 follow before the try block
					// closes the socket, so the body ends early.
					out.write("HTTP/1.0 200 OK\r\nContent-Length: 1000\r\n\r\n".getBytes());
					out.write(new byte[400]);
				} catch (IOException e) {
					// test over
				}
			});
			proxy.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
			File target = dir.resolve("out.apk").toFile();
			new FileDownloader(target.getPath()).download("http://updates.example/drone.apk", progress::add);
			proxy.join();
			assertFalse(target.exists());
			assertFalse(new File(target.getPath() + ".part").exists());
			assertFalse(progress.contains(100));
			// The last report is 400 of 1000 bytes: 400 * 100 / 1000 = 40.
			assertEquals(40, (int) progress.get(progress.size() - 1));
		}
	}
}
