/*
 * Runs MainActivity under Robolectric against a simulated Drone and checks the BLE link from end
 * to end. It covers discovery and connection, the channel frames the drone receives and the
 * throttle setting taken from the version reply. It also covers arming, flight-mode cycling,
 * spoken altitude, reconnection after a lost link, video mode, Bluetooth off and refused
 * connections. Each test starts from Phone.setUp with the static oneKeyArmPressed reset, and each
 * ends by powering the drone off and finishing every activity.
 */
package com.melvotix.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.ImageView;

import com.melvotix.datamanager.SensorDataProcessor;
import com.melvotix.elf_vrdrone.ApplicationSettings;
import com.melvotix.elf_vrdrone.MainActivity;
import com.melvotix.elf_vrdrone.R;
import com.melvotix.elf_vrdrone.SettingsActivity;
import com.melvotix.stubs.Drone;
import com.melvotix.stubs.Phone;
import com.melvotix.utils.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DroneLinkTest {
	private Drone drone;
	private MainActivity main;

	@Before
	public void setUp() {
		Phone.setUp();
		// A static field outlives a single test in the same JVM, so it is reset here.
		SensorDataProcessor.oneKeyArmPressed = false;
		drone = new Drone("ELF-42");
	}

	@After
	public void tearDown() {
		drone.powerOff();
		Phone.finishAll();
	}

	private void connect() {
		main = Phone.launch(MainActivity.class);
		// A link alone is not enough: the helper also waits until the drone has received channel
		// frames with channel 3 at 1, so every test starts with frames flowing.
		assertTrue(Phone.runUntil(8000, drone::isLinked));
		assertTrue(Phone.runUntil(3000, () -> drone.channels != null && drone.channels[3] == 1));
	}

	@Test
	public void findsConnectsAndSendsCentredChannels() {
		connect();
		// Roll, pitch and yaw centred at 125, channel 3 at 1 and flight mode 0.
		assertArrayEquals(new int[] { 125, 125, 125, 1, 0 }, drone.channels);
		assertTrue(Phone.played(Paths.cachePath + "connected.wav"));
		// The version reply: 36 and above return the throttle to center.
		assertTrue(Phone.runUntil(3000, () -> ApplicationSettings.getSharedApplicationSettings(main).isThrottleReturnToCenter()));
	}

	@Test
	public void versionBelow36KeepsTheThrottleWhereItIsLeft() {
		drone.version = 35;
		connect();
		// Waits for the version request and then 500 ms more, so the reply has been handled before
		// the setting is checked as still false.
		Phone.runUntil(3000, () -> drone.versionRequests > 0);
		Phone.run(500);
		assertFalse(ApplicationSettings.getSharedApplicationSettings(main).isThrottleReturnToCenter());
	}

	@Test
	public void lockButtonArmsThenDisarms() {
		connect();
		View lock = main.findViewById(R.id.imageViewLock);
		lock.performClick();
		assertTrue(Phone.runUntil(3000, () -> drone.armed && "Armed".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(R.drawable.btn_style_homepage_unlocked, shadowOf(((ImageView) lock).getDrawable()).getCreatedFromResId());
		// While armed, the control button leaves MainActivity in front and the media button only
		// shows the disarm warning.
		main.controlOnClick(null);
		assertTrue(Phone.follow() instanceof MainActivity);
		ShadowToast.reset();
		main.mediaOnClick(null);
		assertEquals("Please disarm first", ShadowToast.getTextOfLatestToast());
		Phone.run(2600);
		lock.performClick();
		assertTrue(Phone.runUntil(3000, () -> !drone.armed && "Disarmed".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(R.drawable.btn_style_homepage_locked, shadowOf(((ImageView) lock).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void flightModeButtonCyclesChannel4() {
		connect();
		View mode = main.findViewById(R.id.imageViewFlightMode);
		// The drone must see these values on channel 4 after successive clicks.
		int[] expected = { 0, 1, -1, 0 };
		for (int value : expected) {
			mode.performClick();
			assertTrue(Phone.runUntil(1000, () -> drone.channels[4] == value));
		}
	}

	@Test
	public void altitudeIsSpoken() {
		connect();
		// 300 is expected to be spoken as 30.0, so the value reaches the speech text divided by
		// ten.
		drone.sendAltitude(300);
		assertTrue(Phone.runUntil(2000, () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null
				&& "30.0米".equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText())));
	}

	@Test
	public void losingTheLinkSoundsAndScansAgain() {
		connect();
		drone.loseLink();
		assertTrue(Phone.runUntil(2000, () -> Phone.played(Paths.cachePath + "disconnected.wav")));
		assertTrue(Phone.runUntil(8000, drone::isLinked));
	}

	@Test
	public void videoModeDisconnectsAndTurningItOffScansAgain() {
		connect();
		main.settingsOnClick(null);
		SettingsActivity settings = (SettingsActivity) Phone.follow();
		settings.videoModeOnClick(null);
		// Video mode drops the link, and in 4 s more no scan brings it back; turning video mode
		// off lets a scan find the drone again.
		assertTrue(Phone.runUntil(2000, () -> !drone.isLinked()));
		Phone.run(4000);
		assertFalse(drone.isLinked());
		settings.videoModeOnClick(null);
		assertTrue(Phone.runUntil(8000, drone::isLinked));
	}

	@Test
	public void bluetoothOffAsksToEnableIt() {
		// With Bluetooth off at launch, MainActivity must start an activity for result, the
		// request to enable it.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
		main = Phone.launch(MainActivity.class);
		Phone.run(200);
		assertNotNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void failedConnectionAsksToRestartBluetooth() {
		drone.refuseConnections = true;
		main = Phone.launch(MainActivity.class);
		// A refused connection should end in this toast within 6 s, the visible result of the
		// handler's failed-connection path.
		assertTrue(Phone.runUntil(6000, () -> "Connection failed, please restart Bluetooth".equals(ShadowToast.getTextOfLatestToast())));
	}
}
