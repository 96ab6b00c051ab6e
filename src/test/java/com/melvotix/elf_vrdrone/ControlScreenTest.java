/*
 * Drives the control screen through the stub Phone and Drone. open() launches MainActivity, either
 * waits for the drone to link or powers it off, then taps the control tab and follows to the
 * ControlActivity it starts. Tests press that screen's buttons or dispatch touch events on its
 * joystick layouts, then read the drone's state, the latest toast, button drawables, the battery
 * label or the transmitter channels. Channel 2 rests at 125, and channels 0 and 1 are checked
 * against 125 as their centre. The static SensorDataProcessor.oneKeyArmPressed flag is reset
 * before each test, so it cannot carry over between tests.
 */
package com.melvotix.elf_vrdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvotix.camera.Camera;
import com.melvotix.datamanager.SensorDataProcessor;
import com.melvotix.stubs.Drone;
import com.melvotix.stubs.Phone;
import com.melvotix.view.TouchHandlerTwoJoystickMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest {
	private Drone drone;
	private ControlActivity control;

	@Before
	public void setUp() {
		Phone.setUp();
		SensorDataProcessor.oneKeyArmPressed = false;
		drone = new Drone("ELF-42");
	}

	@After
	public void tearDown() {
		// The drone is powered off after every test, even where open(false) already did so.
		drone.powerOff();
		Phone.finishAll();
	}

	private void open(boolean withDrone) {
		MainActivity main = Phone.launch(MainActivity.class);
		if (withDrone) {
			assertTrue(Phone.runUntil(8000, drone::isLinked));
		} else {
			drone.powerOff();
		}
		// The result of this wait is not asserted; controlOnClick runs after at most 3000 ms
		// either way.
		Phone.runUntil(3000, () -> main.transmitter != null);
		main.controlOnClick(null);
		control = (ControlActivity) Phone.follow();
		View arm = control.findViewById(R.id.imageViewArm);
		// Keeps clicking arm until the latest toast is no longer the joystick-initialising text.
		// Without a drone the wait may time out, which the || !withDrone lets pass. With a drone,
		// the last click is one that was not refused, and the arm test relies on it.
		assertTrue(Phone.runUntil(3000, () -> {
			arm.performClick();
			return !control.getString(R.string.joystick_init).equals(ShadowToast.getTextOfLatestToast());
		}) || !withDrone);
	}

	private static void touch(View view, int action, float x, float y) {
		// Both times and the meta state are 0; the coordinates are taken in the receiving view's
		// space.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void armButtonArmsRefusesBackThenDisarms() {
		open(true);
		ImageView arm = (ImageView) control.findViewById(R.id.imageViewArm);
		assertTrue(Phone.runUntil(3000, () -> drone.armed && "Armed".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(R.drawable.btn_style_control_unlocked, shadowOf(arm.getDrawable()).getCreatedFromResId());
		// While the drone is armed, back and home must both be refused with the disarm toast, and
		// the activity must keep running.
		control.onBackPressed();
		assertFalse(control.isFinishing());
		assertEquals("Please disarm first", ShadowToast.getTextOfLatestToast());
		control.homeOnClick(null);
		assertFalse(control.isFinishing());
		Phone.run(2600);
		arm.performClick();
		assertTrue(Phone.runUntil(3000, () -> !drone.armed && "Disarmed".equals(ShadowToast.getTextOfLatestToast())));
		// Once the drone is disarmed, back finishes the activity.
		control.onBackPressed();
		assertTrue(control.isFinishing());
	}

	@Test
	public void batteryShowsMinutesOrWarningAndCalibrationShowsProgress() {
		open(true);
		TextView battery = (TextView) control.findViewById(R.id.batteryValueTextView);
		drone.sendBattery(188);
		// A battery value of 188 must read "3.9 min" and 172 must read "Warning"; after
		// calibration the same label must read "calibration ok".
		assertTrue(Phone.runUntil(2000, () -> "3.9 min".equals(battery.getText().toString())));
		drone.sendBattery(172);
		assertTrue(Phone.runUntil(2000, () -> "Warning".equals(battery.getText().toString())));
		control.calibrationOnclick(null);
		assertTrue(Phone.runUntil(3000, () -> "calibration ok".equals(battery.getText().toString())));
	}

	@Test
	public void modeButtonCyclesOneScreenTwoScreensNoVideo() {
		open(false);
		ImageView mode = (ImageView) control.findViewById(R.id.imageViewControlMode);
		ApplicationSettings settings = ApplicationSettings.getSharedApplicationSettings(control);
		mode.performClick();
		assertEquals(R.drawable.btn_style_control_one_screen, shadowOf(mode.getDrawable()).getCreatedFromResId());
		assertFalse(settings.isTwoScreens());
		mode.performClick();
		assertEquals(R.drawable.btn_style_control_two_screen, shadowOf(mode.getDrawable()).getCreatedFromResId());
		assertTrue(settings.isTwoScreens());
		// The third click is made only once the static Camera.videoStatusChanging flag is false.
		assertTrue(Phone.runUntil(6000, () -> !Camera.videoStatusChanging));
		mode.performClick();
		assertEquals(R.drawable.btn_style_control_no_video, shadowOf(mode.getDrawable()).getCreatedFromResId());
		// No camera, so nothing was started; the next start is not refused.
		assertFalse(Camera.videoStatusChanging);
	}

	@Test
	public void aHandlerGivenItsViewsLaterSetsThemUp() {
		open(false);
		// The handler is built without views and given them afterwards; parametersIsInitialized
		// must then turn true within 3000 ms.
		TouchHandlerTwoJoystickMode handler = new TouchHandlerTwoJoystickMode(true, control);
		handler.setViews(control.findViewById(R.id.relativeLayoutControlLeft), control.findViewById(R.id.relativeLayoutControlRight));
		assertTrue(Phone.runUntil(3000, handler::parametersIsInitialized));
	}

	@Test
	public void throttleStickMovesThrottleAndYaw() {
		open(false);
		View right = control.findViewById(R.id.relativeLayoutControlRight);
		View background = control.findViewById(R.id.imageViewJoystickBackgroundRight);
		// Touches start at the centre of the joystick background, from its left and top within its
		// parent.
		float x = background.getLeft() + background.getWidth() / 2f;
		float y = background.getTop() + background.getHeight() / 2f;
		touch(right, MotionEvent.ACTION_DOWN, x, y);
		// Dragging 40 px left and up must raise channel 3 above 0 and move channel 2 below 125;
		// lifting returns channel 2 to 125.
		touch(right, MotionEvent.ACTION_MOVE, x - 40, y - 40);
		assertTrue(control.transmitter.getChannel(3) > 0);
		assertTrue(control.transmitter.getChannel(2) < 125);
		touch(right, MotionEvent.ACTION_UP, x - 40, y - 40);
		assertEquals(125, control.transmitter.getChannel(2), 0.5);
	}

	@Test
	public void directionStickMovesRollAndPitchWithScaleOffsetAndSelfieMode() {
		open(false);
		ApplicationSettings settings = ApplicationSettings.getSharedApplicationSettings(control);
		View left = control.findViewById(R.id.relativeLayoutControlLeft);
		View background = control.findViewById(R.id.imageViewJoystickBackgroundLeft);
		float x = background.getLeft() + background.getWidth() / 2f;
		float y = background.getTop() + background.getHeight() / 2f;
		touch(left, MotionEvent.ACTION_DOWN, x, y);
		// Right and up gives channels 0 and 1 above 125; after setRollPitchScale(100), the same
		// drag must give a larger channel 0.
		touch(left, MotionEvent.ACTION_MOVE, x + 40, y - 40);
		float roll = control.transmitter.getChannel(0);
		assertTrue(roll > 125);
		assertTrue(control.transmitter.getChannel(1) > 125);
		settings.setRollPitchScale(100);
		touch(left, MotionEvent.ACTION_MOVE, x + 40, y - 40);
		assertTrue(control.transmitter.getChannel(0) > roll);
		settings.setRollOffset(10);
		// Back at the centre with a roll offset of 10, channel 0 reads 125 + 10 = 135.
		touch(left, MotionEvent.ACTION_MOVE, x, y);
		assertEquals(135, control.transmitter.getChannel(0), 0.5);
		settings.setRollOffset(0);
		// Selfie mode flips both axes, so the same right-and-up drag puts channels 0 and 1 below
		// 125.
		settings.setIsSelfieMode(true);
		touch(left, MotionEvent.ACTION_MOVE, x + 40, y - 40);
		assertTrue(control.transmitter.getChannel(0) < 125);
		assertTrue(control.transmitter.getChannel(1) < 125);
	}
}
