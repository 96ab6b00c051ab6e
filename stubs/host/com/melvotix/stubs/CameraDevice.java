/*
 * Stand-in for the drone's Wi-Fi camera, listening on port 80 of the address it is given. It
 * answers rec_action.cgi (op=status in the "key = value;" form, op=rec&vlu=8|0 to start or stop
 * its SD recording, op=make_snapshot) and, to a data request, streams the frames it is given:
 * a 23-byte header whose bytes 15..18 hold the length (little-endian), a 14-byte block opening
 * with a timestamp, then the picture.
 */
package com.melvotix.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CameraDevice implements Closeable {
	public volatile boolean sdcardDetected = true;
	public volatile int freeSpaceMb = 1024;
	public volatile boolean sdRecording = false;
	public final AtomicInteger snapshots = new AtomicInteger();

	private final ServerSocket server;
	private final BlockingDeque<byte[]> frames = new LinkedBlockingDeque<>();
	private volatile Socket dataSocket;
	private volatile boolean closed = false;

	public CameraDevice(String address) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(address, 80));
		Thread accepter = new Thread(() -> {
			while (!closed) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket), "camera-connection").start();
				} catch (IOException e) {
					return;
				}
			}
		}, "camera");
		accepter.setDaemon(true);
		accepter.start();
	}

	/** Queues one picture for the video stream. */
	public void sendFrame(byte[] picture) {
		frames.add(picture);
	}

	public boolean streaming() {
		return dataSocket != null && !dataSocket.isClosed();
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			int first = in.read();
			if (first < 0) {
				return;
			}
			if (first == 'G') {
				answerCgi(UpdateServer.readRequestLine(in), s.getOutputStream());
			} else {
				int length = in.read() | in.read() << 8;
				in.readNBytes(length);
				dataSocket = s;
				stream(s);
			}
		} catch (IOException | InterruptedException e) {
			// the app went away
		}
	}

	/** Streams until the app closes this connection or opens another; a frame taken then is kept for the next. */
	private void stream(Socket s) throws IOException, InterruptedException {
		OutputStream out = s.getOutputStream();
		s.setSoTimeout(1);
		int timestamp = 0;
		while (!closed) {
			byte[] picture = frames.poll(100, TimeUnit.MILLISECONDS);
			if (dataSocket != s || !open(s)) {
				if (picture != null) {
					frames.offerFirst(picture);
				}
				return;
			}
			if (picture == null) {
				continue;
			}
			int dataLength = 14 + picture.length;
			byte[] head = new byte[23 + 14];
			head[15] = (byte) dataLength;
			head[16] = (byte) (dataLength >> 8);
			head[17] = (byte) (dataLength >> 16);
			head[18] = (byte) (dataLength >> 24);
			timestamp += 33;
			head[23] = (byte) timestamp;
			head[24] = (byte) (timestamp >> 8);
			out.write(head);
			out.write(picture);
			out.flush();
		}
	}

	private static boolean open(Socket s) {
		try {
			return s.getInputStream().read() >= 0;
		} catch (SocketTimeoutException e) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void answerCgi(String requestLine, OutputStream out) throws IOException {
		String query = requestLine.contains("?") ? requestLine.substring(requestLine.indexOf('?') + 1).split(" ")[0] : "";
		String body;
		if (query.contains("op=status")) {
			body = "sdcardDetected = " + (sdcardDetected ? 1 : 0) + ";sdcardFreeSpace = " + freeSpaceMb
					+ ";recRuning = " + (sdRecording ? 1 : 0) + ";";
		} else if (query.contains("op=rec&vlu=8")) {
			sdRecording = true;
			body = "ok";
		} else if (query.contains("op=rec&vlu=0")) {
			sdRecording = false;
			body = "ok";
		} else if (query.contains("op=make_snapshot")) {
			snapshots.incrementAndGet();
			body = "ok";
		} else {
			body = "error";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + bytes.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(bytes);
		out.flush();
	}

	/** The camera goes away: the video stream ends and nothing answers any more. */
	@Override
	public void close() throws IOException {
		closed = true;
		server.close();
		Socket s = dataSocket;
		if (s != null) {
			s.close();
		}
	}
}
