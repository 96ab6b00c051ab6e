package com.melvotix.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.melvotix.elf_vrdrone.MainActivity;
import com.melvotix.stubs.Drone;
import com.melvotix.stubs.Phone;
import com.melvotix.utils.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DroneLinkTest {
	private Drone drone;
	private MainActivity main;

	@Before
	public void setUp() {
		Phone.setUp();
		drone = new Drone("ELF-42");
		main = Phone.launch(MainActivity.class);
	}

	@After
	public void tearDown() {
		drone.powerOff();
		Phone.finishAll();
	}

	@Test
	public void findsConnectsAndSendsCentredChannels() {
		assertTrue(Phone.runUntil(8000, drone::isLinked));
		assertTrue(Phone.runUntil(2000, () -> drone.channels != null && drone.channels[3] == 1));
		assertArrayEquals(new int[] { 125, 125, 125, 1, 0 }, drone.channels);
		assertTrue(Phone.played(Paths.cachePath + "connected.wav"));
	}
}
