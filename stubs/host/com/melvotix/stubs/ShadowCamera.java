/*
 * Stand-in for the native library "Camera" (libCamera.so: camera protocol, H.264 decoder, MP4
 * writer), which no registry serves: a Robolectric shadow of the natives Camera.java calls.
 * init asks whether something answers at the camera's address; login, verify and video start
 * answer through Camera's callbacks as the camera would; a frame "decodes" by filling the bitmap
 * with the colour of its first three bytes; the recording file keeps the frames shown meanwhile,
 * each behind its length, and a thumbnail is the first of them.
 */
package com.melvotix.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melvotix.camera.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

@Implements(value = Camera.class, isInAndroidSdk = false)
public class ShadowCamera {
	private static int connectionId = 0;
	private static OutputStream recording;

	@Implementation
	protected static int init(String addr, int timeoutSec, int displayMode) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(addr, 80), timeoutSec * 1000);
			return 0;
		} catch (IOException e) {
			return Camera.CONECT_FAILED;
		}
	}

	@Implementation
	protected static int loginReq() {
		Camera.onLoginResp(0, "ELF-CAM".getBytes());
		return 0;
	}

	@Implementation
	protected static int verifyReq(String user, String password) {
		Camera.onVerifyResp(0);
		return 0;
	}

	@Implementation
	protected static int videoStartReq() {
		Camera.onVideoStartResp(0, ++connectionId);
		return 0;
	}

	@Implementation
	protected static int initH264Decoder(int width, int height) {
		return 0;
	}

	@Implementation
	protected static int displayBitmap(Bitmap bitmap, byte[] data) {
		if (data.length < 4) {
			return -1;
		}
		bitmap.eraseColor(colorOf(data, 1));
		synchronized (ShadowCamera.class) {
			if (recording != null) {
				try {
					recording.write(intToBytes(data.length));
					recording.write(data);
				} catch (IOException e) {
					return -1;
				}
			}
		}
		return 0;
	}

	@Implementation
	protected static synchronized int startMp4Record(String fileName) {
		try {
			recording = new FileOutputStream(fileName);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	@Implementation
	protected static synchronized int stopMp4Record() {
		try {
			if (recording != null) {
				recording.close();
			}
			return 0;
		} catch (IOException e) {
			return -1;
		} finally {
			recording = null;
		}
	}

	@Implementation
	protected static int getVideoThumbnail(String path, Bitmap bitmap) {
		try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
			byte[] length = new byte[4];
			in.readFully(length);
			byte[] frame = new byte[bytesToInt(length)];
			in.readFully(frame);
			bitmap.eraseColor(colorOf(frame, 1));
			return 0;
		} catch (IOException | RuntimeException e) {
			return -1;
		}
	}

	/** Request: its command byte, the data length (2 bytes, little-endian), the data. */
	@Implementation
	protected static byte[] getRequest(byte request, short len, byte[] data) {
		byte[] out = new byte[3 + len];
		out[0] = request;
		out[1] = (byte) len;
		out[2] = (byte) (len >> 8);
		System.arraycopy(data, 0, out, 3, len);
		return out;
	}

	@Implementation
	protected static byte[] intToBytes(int i) {
		return new byte[] { (byte) i, (byte) (i >> 8), (byte) (i >> 16), (byte) (i >> 24) };
	}

	@Implementation
	protected static int bytesToInt(byte[] t) {
		return (t[0] & 0xFF) | (t[1] & 0xFF) << 8 | (t[2] & 0xFF) << 16 | (t[3] & 0xFF) << 24;
	}

	private static int colorOf(byte[] data, int offset) {
		return Color.rgb(data[offset] & 0xFF, data[offset + 1] & 0xFF, data[offset + 2] & 0xFF);
	}
}
