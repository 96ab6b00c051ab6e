/*
 * Stand-in for the drone, a BLE peripheral, on Robolectric's Bluetooth shadows. It advertises
 * under its name to every active LE scan, accepts the GATT connection with a serial service,
 * reads each frame the app writes, answers "$M<" requests (version, flight status, calibration)
 * with "$M>" frames, arms on the stick gesture roll 1 and disarms on roll 220, and sends the
 * battery and altitude frames it is given. Its radio is its own thread.
 */
package com.melvotix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.melvotix.ble.BluetoothHandler;
import com.melvotix.datamanager.BluetoothDataProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Drone {
	public static final String ADDRESS = "0C:1D:2E:3F:40:51";
	public static final byte GET_FLIGHT_STATUS = -96;

	public volatile int version = 36;
	public volatile boolean armed = false;
	public volatile boolean advertising = true;
	/** Makes each connection attempt fail, as a drone that does not answer. */
	public volatile boolean refuseConnections = false;
	/** The last channels written by the app: roll, pitch, yaw, throttle, flight mode. */
	public volatile int[] channels;
	public volatile int framesReceived = 0;
	public volatile int versionRequests = 0;

	private final BluetoothDevice device;
	private final BluetoothGattCharacteristic serial;
	private final BluetoothGattService service;
	private final ExecutorService radio = Executors.newSingleThreadExecutor();
	private volatile BluetoothGatt gatt;
	private volatile BluetoothGattCallback app;
	private volatile boolean linked = false;
	private volatile boolean off = false;

	public Drone(String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(name);
		service = new BluetoothGattService(BluetoothHandler.SERIAL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		serial = new BluetoothGattCharacteristic(BluetoothHandler.SERIAL_CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		serial.addDescriptor(new BluetoothGattDescriptor(BluetoothHandler.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(serial);
		shadowOf(device).setGattConnectionInterceptor(g -> onRadio(() -> accept(g)));
		Thread advertiser = new Thread(() -> {
			while (!off) {
				if (advertising && !linked) {
					for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
						callback.onLeScan(device, -42, name.getBytes());
					}
				}
				sleep(200);
			}
		}, "drone-advertiser");
		advertiser.setDaemon(true);
		advertiser.start();
	}

	public boolean isLinked() {
		return linked;
	}

	private void accept(BluetoothGatt g) {
		if (refuseConnections) {
			shadowOf(g).getGattCallback().onConnectionStateChange(g, 133, 0);
			return;
		}
		gatt = g;
		app = shadowOf(g).getGattCallback();
		shadowOf(g).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				linked = newState == 2;
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				byte[] frame = c.getValue().clone();
				onRadio(() -> read(frame));
				app.onCharacteristicWrite(g, c, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				app.onDescriptorWrite(g, d, status);
			}
		});
		shadowOf(g).addDiscoverableService(service);
		shadowOf(g).allowCharacteristicNotification(serial);
		shadowOf(g).notifyConnection(ADDRESS);
	}

	/** Reads one "$M<" frame written by the app and acts on it. */
	private void read(byte[] frame) {
		if (frame.length < 6 || frame[0] != '$' || frame[1] != 'M' || frame[2] != '<') {
			return;
		}
		framesReceived++;
		int length = frame[3] & 0xFF;
		byte command = frame[4];
		if (command == BluetoothDataProcessor.MSP_SET_RAW_RC_TINY && length >= 5) {
			int[] c = new int[5];
			for (int i = 0; i < 4; i++) {
				c[i] = frame[5 + i] & 0xFF;
			}
			c[4] = frame[9];
			channels = c;
			if (!armed && c[0] == 1) {
				armed = true;
				send(BluetoothDataProcessor.MSP_ARMING);
				sleep(100);
				send(BluetoothDataProcessor.MSP_ARM);
			} else if (armed && c[0] == 220) {
				armed = false;
				send(BluetoothDataProcessor.MSP_DISARM);
			}
		} else if (command == BluetoothDataProcessor.MSP_GET_VERSION) {
			versionRequests++;
			send(BluetoothDataProcessor.MSP_GET_VERSION, version);
		} else if (command == GET_FLIGHT_STATUS) {
			send(armed ? BluetoothDataProcessor.MSP_ARM : BluetoothDataProcessor.MSP_DISARM);
		} else if (command == BluetoothDataProcessor.MSP_CALIBRATION) {
			for (int progress = 0; progress <= 100; progress += 25) {
				send(BluetoothDataProcessor.MSP_CALIBRATION, progress);
				sleep(100);
			}
		}
	}

	public void sendBattery(int value) {
		onRadio(() -> send(BluetoothDataProcessor.MSP_BATTERY_VOLTAGE, value));
	}

	/** Altitude in tenths of a metre. */
	public void sendAltitude(int tenths) {
		onRadio(() -> send(BluetoothDataProcessor.MSP_ALTITUDE, tenths & 0xFF, tenths >> 8 & 0xFF));
	}

	/** Sends bytes as they are, in one notification each, for frames split or joined. */
	public void notifyRaw(byte[]... parts) {
		onRadio(() -> {
			for (byte[] part : parts) {
				notifyApp(part);
			}
		});
	}

	public static byte[] frame(byte command, int... payload) {
		byte[] f = new byte[6 + payload.length];
		f[0] = '$';
		f[1] = 'M';
		f[2] = '>';
		f[3] = (byte) payload.length;
		f[4] = command;
		byte checksum = (byte) (f[3] ^ command);
		for (int i = 0; i < payload.length; i++) {
			f[5 + i] = (byte) payload[i];
			checksum ^= f[5 + i];
		}
		f[f.length - 1] = checksum;
		return f;
	}

	private void send(byte command, int... payload) {
		notifyApp(frame(command, payload));
	}

	private void notifyApp(byte[] bytes) {
		BluetoothGatt g = gatt;
		if (linked && g != null) {
			serial.setValue(Arrays.copyOf(bytes, bytes.length));
			app.onCharacteristicChanged(g, serial);
		}
	}

	/** The drone drops the link, as when it flies out of range. */
	public void loseLink() {
		onRadio(() -> {
			BluetoothGatt g = gatt;
			if (g != null) {
				shadowOf(g).notifyDisconnection(ADDRESS);
			}
			linked = false;
		});
	}

	public void powerOff() {
		if (!off) {
			off = true;
			loseLink();
			radio.shutdown();
		}
	}

	private void onRadio(Runnable work) {
		try {
			radio.execute(work);
		} catch (java.util.concurrent.RejectedExecutionException e) {
			// powered off
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
