/*
 * Tests the home page's joystick pad, with MainActivity launched through the stub Phone. setUp
 * waits for the transmitter, then places the touch point at the horizontal centre of the joystick
 * background, 30 px above its bottom. Touches go to the pad layout, and sensor readings reach
 * every registered listener through the shadow SensorManager. The checks read transmitter
 * channels, the static TouchHandlerGravityMode.enableGravity flag and the latest toast. Tilt and
 * compass move the channels only while a finger is down.
 */
package com.melvotix.elf_vrdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;

import com.melvotix.datamanager.SensorDataProcessor;
import com.melvotix.stubs.Phone;
import com.melvotix.view.TouchHandlerGravityMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

/** The home page's gravity joystick: touch, phone tilt, compass and the double tap. */
@RunWith(RobolectricTestRunner.class)
public class HomeControlsTest {
	private MainActivity main;
	private View pad;
	private float x;
	private float y;

	@Before
	public void setUp() {
		Phone.setUp();
		SensorDataProcessor.oneKeyArmPressed = false;
		main = Phone.launch(MainActivity.class);
		Phone.runUntil(3000, () -> main.transmitter != null);
		Phone.run(300);
		pad = main.findViewById(R.id.relativeLayoutControl);
		View background = main.findViewById(R.id.imageViewJoystickBackground);
		x = background.getLeft() + background.getWidth() / 2f;
		y = background.getBottom() - 30;
	}

	@After
	public void tearDown() {
		Phone.finishAll();
	}

	private void touch(int action, float atX, float atY) {
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, atX, atY, 0));
	}

	/**
	 * Builds one event for the default sensor of the given type and delivers it to all listeners
	 * registered with the manager.
	 */
	private void sense(int type, float... values) {
		SensorManager manager = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = manager.getDefaultSensor(type);
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
	}

	@Test
	public void touchMovesThrottleAndYaw() {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_MOVE, x - 30, y - 60);
		assertTrue(main.transmitter.getChannel(3) > 0);
		assertTrue(main.transmitter.getChannel(2) < 125);
		touch(MotionEvent.ACTION_UP, x - 30, y - 60);
		assertEquals(125, main.transmitter.getChannel(2), 0.5);
	}

	@Test
	public void liftingInTheLeftStripOrACancelEndsTheDrag() {
		for (int end : new int[] { MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL }) {
			touch(MotionEvent.ACTION_DOWN, x, y);
			touch(MotionEvent.ACTION_MOVE, x - 30, y - 60);
			// Lifting or cancelling at x = 10, in the left strip, must still end the drag: gravity
			// goes off and channel 2 returns to 125. Running 300 ms separates the two rounds.
			touch(end, 10, y - 60);
			assertFalse(TouchHandlerGravityMode.enableGravity);
			assertEquals(125, main.transmitter.getChannel(2), 0.5);
			Phone.run(300);
		}
	}

	@Test
	public void tiltingThePhoneWhileHeldMovesRollAndPitch() {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// A flat reading comes first. Then 4.9 on x against 8.49 on z, a tilt of about 30 degrees
		// (atan(4.9 / 8.49)), must move channel 0 from 125 to 102.5. The same tilt on y must move
		// channel 1 to 98.
		sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
		sense(Sensor.TYPE_ACCELEROMETER, 4.9f, 0, 8.49f);
		assertEquals(102.5f, main.transmitter.getChannel(0), 0.5);
		sense(Sensor.TYPE_ACCELEROMETER, 0, 4.9f, 8.49f);
		assertEquals(98f, main.transmitter.getChannel(1), 0.5);
		// A flat reading returns both channels to 125. After release, a tilt on both axes must
		// leave them at 125.
		sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
		assertEquals(125, main.transmitter.getChannel(0), 0.5);
		assertEquals(125, main.transmitter.getChannel(1), 0.5);
		touch(MotionEvent.ACTION_UP, x, y);
		sense(Sensor.TYPE_ACCELEROMETER, 4.9f, 4.9f, 8.49f);
		assertEquals(125, main.transmitter.getChannel(0), 0.5);
		assertEquals(125, main.transmitter.getChannel(1), 0.5);
	}

	@Test
	public void compassModeTurnsYawWithTheHeading() {
		ApplicationSettings.getSharedApplicationSettings(main).setCompassMode(true);
		// The heading is 100 before the touch and 130 during it, a turn of +30 degrees, which must
		// put channel 2 at 136.
		sense(Sensor.TYPE_ORIENTATION, 100, 0, 0);
		touch(MotionEvent.ACTION_DOWN, x, y);
		sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
		sense(Sensor.TYPE_ORIENTATION, 130, 0, 0);
		assertEquals(136, main.transmitter.getChannel(2), 0.5);
		touch(MotionEvent.ACTION_UP, x, y);
		sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
		// The second round goes from 350 to 20 across north. That is also a +30 turn, so channel 2
		// must again read 136, and not react as if the heading had dropped by 330.
		sense(Sensor.TYPE_ORIENTATION, 350, 0, 0);
		Phone.run(300);
		touch(MotionEvent.ACTION_DOWN, x, y);
		sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
		sense(Sensor.TYPE_ORIENTATION, 20, 0, 0);
		assertEquals(136, main.transmitter.getChannel(2), 0.5);
	}

	@Test
	public void quickDoubleTapAsksForAPhoto() {
		Phone.run(300);
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		// A down, up and down in quick succession count as a double tap; with no camera connected,
		// the photo request answers with this toast.
		touch(MotionEvent.ACTION_DOWN, x, y);
		assertEquals("Please connect the camera", ShadowToast.getTextOfLatestToast());
	}
}
