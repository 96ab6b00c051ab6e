/*
 * Feeds raw notification bytes into a BluetoothDataProcessor through its received-data listener
 * and checks the intents it broadcasts on the Robolectric application. Each test sends byte arrays
 * built by Drone.frame, cut or joined at chosen offsets, then counts the recorded broadcasts and
 * reads their extras. Bytes must be kept between calls, so a split frame yields one intent only
 * when its last byte arrives.
 */
package com.melvotix.datamanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.melvotix.stubs.Drone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The rules by which "$M>" frames are cut out of the notifications. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDataProcessorTest {
	private Application app;
	private BluetoothHandlerFeed feed;

	/**
	 * Lets a test push one notification as a single call; the lambda in setUp always passes the
	 * whole array's length as the byte count.
	 */
	private interface BluetoothHandlerFeed {
		void send(byte[] data);
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		BluetoothDataProcessor processor = new BluetoothDataProcessor(app, null);
		feed = data -> processor.getOnRecievedDataListener().onRecievedData(data, data.length);
	}

	/**
	 * The recorded list grows across sends within a test, so index 0 is the earliest broadcast.
	 */
	private List<Intent> broadcasts() {
		return shadowOf(app).getBroadcastIntents();
	}

	/**
	 * copyOf pads a with zeros to the full length, and arraycopy then overwrites that tail with b.
	 */
	private static byte[] join(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	@Test
	public void aWholeFrameIsRead() {
		feed.send(Drone.frame(BluetoothDataProcessor.MSP_GET_VERSION, 36));
		assertEquals(1, broadcasts().size());
		assertEquals("ACTION_GET_VERSION", broadcasts().get(0).getAction());
		assertEquals(36, broadcasts().get(0).getIntExtra("versionId", 0));
	}

	@Test
	public void aFrameSplitOverTwoNotificationsIsReadOnce() {
		byte[] frame = Drone.frame(BluetoothDataProcessor.MSP_BATTERY_VOLTAGE, 188);
		// The first four bytes alone are not a whole frame, so nothing may be broadcast yet.
		feed.send(Arrays.copyOfRange(frame, 0, 4));
		assertEquals(0, broadcasts().size());
		feed.send(Arrays.copyOfRange(frame, 4, frame.length));
		assertEquals(1, broadcasts().size());
		assertEquals(188, broadcasts().get(0).getIntExtra("batteryValue", 0));
	}

	@Test
	public void twoFramesInOneNotificationAreBothRead() {
		feed.send(join(Drone.frame(BluetoothDataProcessor.MSP_CALIBRATION, 50),
				Drone.frame(BluetoothDataProcessor.MSP_ARM)));
		assertEquals(2, broadcasts().size());
		assertEquals(50, broadcasts().get(0).getIntExtra("progress", 0));
		assertEquals(BluetoothDataProcessor.MSP_ARM, broadcasts().get(1).getByteExtra("armed", (byte) 0));
	}

	@Test
	public void aFrameFollowedByTheStartOfAnotherKeepsTheRest() {
		byte[] second = Drone.frame(BluetoothDataProcessor.MSP_DISARM);
		// The notification ends three bytes into the second frame; those bytes must be held until
		// the next send completes it.
		feed.send(join(Drone.frame(BluetoothDataProcessor.MSP_ARMING), Arrays.copyOfRange(second, 0, 3)));
		feed.send(Arrays.copyOfRange(second, 3, second.length));
		assertEquals(2, broadcasts().size());
		assertEquals(BluetoothDataProcessor.MSP_DISARM, broadcasts().get(1).getByteExtra("armed", (byte) 0));
	}

	@Test
	public void bytesBeforeAHeaderAreSkipped() {
		// Three bytes with no header, sent alone, must produce no broadcast and must not spoil the
		// frame that follows.
		feed.send(new byte[] { 1, 2, 3 });
		feed.send(Drone.frame(BluetoothDataProcessor.MSP_GET_VERSION, 35));
		assertEquals(1, broadcasts().size());
		assertEquals(35, broadcasts().get(0).getIntExtra("versionId", 0));
	}
}
