/*
 * Calls Camera's static status and video methods directly. setUp and tearDown stop Camera and
 * clear videoStatusChanging and the video listener, because those are static and would otherwise
 * carry over between tests. Status answers come from a CameraDevice stub at 127.0.0.1. The stream
 * test binds its own server on port 80 so that it controls exactly which bytes arrive and when.
 */
package com.melvotix.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melvotix.stubs.CameraDevice;
import com.melvotix.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/** How Camera reads the camera's status answers and its video stream. */
@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {

	@Before
	public void setUp() {
		Phone.setUp();
		Camera.stop();
		Camera.videoStatusChanging = false;
	}

	@After
	public void tearDown() {
		Camera.stop();
		Camera.setOnVideoStateChangedListener(null);
	}

	@Test
	public void statusWithoutACameraOrACard() throws IOException {
		// With nothing listening, space reads "---" and the record status -2.
		assertEquals("---", Camera.getSdcardSpace());
		assertEquals(-2, Camera.getSdRecordStatus());
		try (CameraDevice camera = new CameraDevice("127.0.0.1")) {
			// A camera without a card still answers "---" for space, 0 from detectSdcard and -2
			// from changeSdRecord.
			camera.sdcardDetected = false;
			assertEquals("---", Camera.getSdcardSpace());
			assertEquals(0, Camera.detectSdcard());
			assertEquals(-2, Camera.changeSdRecord());
		}
	}

	@Test
	public void statusWithACardTogglesItsRecording() throws IOException {
		try (CameraDevice camera = new CameraDevice("127.0.0.1")) {
			camera.freeSpaceMb = 512;
			assertEquals("512 MB", Camera.getSdcardSpace());
			assertEquals(1, Camera.detectSdcard());
			// -1 when nothing is recording; the later call with sdRecording true shows 0 when a
			// recording was stopped.
			assertEquals(-1, Camera.stopSdRecord());
			// changeSdRecord toggles: 1 after starting, with the status then reading 1, and 0
			// after stopping.
			assertEquals(1, Camera.changeSdRecord());
			assertEquals(1, Camera.getSdRecordStatus());
			assertEquals(0, Camera.changeSdRecord());
			camera.sdRecording = true;
			assertEquals(0, Camera.stopSdRecord());
			assertFalse(camera.sdRecording);
		}
	}

	@Test
	public void aFrameArrivingInPiecesIsReadWholeAndAShortLengthEndsTheVideoAndItsConnection() throws Exception {
		// Only pixel (0,0) is read, so a 4x4 bitmap is enough.
		Camera.sharedBitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		VideoDisplayer.sharpness = 1; // its handler belongs to the main looper, as when the screen loads it
		AtomicBoolean stopped = new AtomicBoolean();
		AtomicBoolean closedByTheApp = new AtomicBoolean();
		Camera.setOnVideoStateChangedListener(new Camera.OnVideoStateChangedListener() {
			@Override
			public void onVideoStarted() {
			}

			@Override
			public void onVideoStoped() {
				stopped.set(true);
			}
		});
		try (ServerSocket server = new ServerSocket()) {
			server.setReuseAddress(true);
			// Address reuse lets the bind succeed even when an earlier run left port 80 in
			// TIME_WAIT.
			server.bind(new InetSocketAddress("127.0.0.1", 80));
			Thread cameraThread = new Thread(() -> {
				try {
					while (true) {
						Socket socket = server.accept();
						InputStream in = socket.getInputStream();
						// A connection that closes without sending anything is dropped, and the
						// next one is awaited.
						if (in.read() < 0) {
							socket.close();
							continue;
						}
						// Six more request bytes are consumed before the stream is sent.
						in.readNBytes(2 + 4);
						OutputStream out = socket.getOutputStream();
						// The stream is 64 bytes: a 23-byte block with 18 at offset 15, then 18
						// bytes whose offsets 14 to 16 hold 7, 8 and 9, then a second 23-byte
						// block with 5 at offset 15. The assertions expect 7, 8, 9 as pixel (0,0)
						// and expect the second block to end the video.
						byte[] stream = new byte[23 + 14 + 4 + 23];
						stream[15] = 18;
						stream[37] = 7;
						stream[38] = 8;
						stream[39] = 9;
						stream[41 + 15] = 5;
						// Each byte is flushed alone with a 2 ms pause, so the reader gets the
						// frame in pieces and must keep reading until it is whole.
						for (byte b : stream) {
							out.write(b);
							out.flush();
							Thread.sleep(2);
						}
						// A read returning -1 within 3 s means the app closed its end; a timeout
						// throws, the catch ends the thread, and the flag stays false.
						socket.setSoTimeout(3000);
						closedByTheApp.set(in.read() < 0);
						socket.close();
						return;
					}
				} catch (IOException | InterruptedException e) {
					// test over
				}
			});
			cameraThread.start();
			// 0 is the expected result of starting the video.
			assertEquals(0, Camera.startVideo());
			assertTrue(Phone.runUntil(5000, () -> Camera.sharedBitmap.getPixel(0, 0) == Color.rgb(7, 8, 9)));
			assertTrue(Phone.runUntil(3000, stopped::get));
			// After the stop callback, isStarted must already be false, and the app must also
			// close its socket.
			assertFalse(Camera.isStarted);
			assertTrue(Phone.runUntil(4000, closedByTheApp::get));
		}
	}
}
