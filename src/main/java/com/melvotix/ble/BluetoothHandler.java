/*
 * Acts as a BLE central. scanLeDevice scans for SCAN_PERIOD ms and passes each sighting to
 * OnScanListener, and connect opens GATT to an address. Once service discovery finds the serial
 * characteristic, notifications are enabled, the handler marks itself connected and tells
 * OnConnectedListener. Incoming notifications go to OnRecievedDataListener, and sendData writes
 * frames without response. The state is held in gatt, serial, connected, scanning and destroyed.
 * connect, sendData, onDestroy and the connection and discovery callbacks all lock the instance.
 * Callbacks from a gatt that is no longer current are ignored. A failed attempt is not reported to
 * a listener; it broadcasts ACTION_BLUETOOTH_RESTART.
 */
package com.melvotix.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * BLE central for the drone: scans for a period, connects over GATT to the serial
 * characteristic, hands its notifications on and writes frames to it.
 */
public class BluetoothHandler {
	public static final UUID SERIAL_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID SERIAL_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	/**
	 * The standard Client Characteristic Configuration descriptor: writing
	 * ENABLE_NOTIFICATION_VALUE to it asks the peripheral to send notifications.
	 */
	public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final long SCAN_PERIOD = 3000;

	public interface OnScanListener {
		void onScan(BluetoothDevice device, int rssi, byte[] scanRecord);
		void onScanFinished();
	}

	public interface OnConnectedListener {
		void onConnected(boolean isConnected);
	}

	public interface OnRecievedDataListener {
		void onRecievedData(byte[] data, int len);
	}

	private final Context context;
	private final BluetoothAdapter bluetoothAdapter;
	/**
	 * Bound to the main looper, so scanFinished runs on the UI thread whichever thread started the
	 * scan.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnScanListener onScanListener;
	private OnConnectedListener onConnectedListener;
	private OnRecievedDataListener onRecievedDataListener;
	/**
	 * The current connection attempt or link, null when idle; callbacks carrying any other gatt
	 * are ignored, which keeps a closed or abandoned attempt from changing state.
	 */
	private BluetoothGatt gatt;
	/**
	 * Set only once discovery finds the serial characteristic; sendData does nothing while it is
	 * null.
	 */
	private BluetoothGattCharacteristic serial;
	/**
	 * Starts false, so scans are refused until setEnabled(true).
	 */
	private boolean enabled = false;
	private boolean scanning = false;
	private boolean connected = false;
	/**
	 * While set, scanLeDevice(true) and connect return without doing anything.
	 */
	private boolean destroyed = false;

	public BluetoothHandler(Context context) {
		this.context = context;
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = manager == null ? null : manager.getAdapter();
	}

	public boolean isSupportBle() {
		return bluetoothAdapter != null
				&& context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	public BluetoothAdapter getBluetoothAdapter() {
		return bluetoothAdapter;
	}

	/**
	 * Whether Bluetooth is on; scans start only while it is.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setOnScanListener(OnScanListener listener) {
		onScanListener = listener;
	}

	public void setOnConnectedListener(OnConnectedListener listener) {
		onConnectedListener = listener;
	}

	public void setOnRecievedDataListener(OnRecievedDataListener listener) {
		onRecievedDataListener = listener;
	}

	/**
	 * true scans for SCAN_PERIOD, then reports onScanFinished; false stops a scan without it.
	 */
	public void scanLeDevice(boolean enable) {
		if (enable) {
			// A refused scan gives the caller no signal, not even onScanFinished.
			if (!enabled || destroyed || scanning || connected) {
				return;
			}
			scanning = true;
			// The timeout is posted before the scan starts, so onScanFinished comes SCAN_PERIOD
			// later even when no device is seen.
			handler.postDelayed(scanFinished, SCAN_PERIOD);
			bluetoothAdapter.startLeScan(leScanCallback);
		} else if (scanning) {
			// Removing the pending timeout keeps a stopped scan from reporting onScanFinished
			// afterwards.
			handler.removeCallbacks(scanFinished);
			scanning = false;
			bluetoothAdapter.stopLeScan(leScanCallback);
		}
	}

	private final Runnable scanFinished = new Runnable() {
		@Override
		public void run() {
			scanning = false;
			bluetoothAdapter.stopLeScan(leScanCallback);
			if (onScanListener != null) {
				onScanListener.onScanFinished();
			}
		}
	};

	private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (onScanListener != null) {
				onScanListener.onScan(device, rssi, scanRecord);
			}
		}
	};

	public synchronized void connect(String address) {
		if (destroyed || connected) {
			return;
		}
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		// autoConnect false makes one direct attempt; its outcome arrives in gattCallback's
		// onConnectionStateChange.
		gatt = device.connectGatt(context, false, gattCallback);
		// A null gatt means the attempt never started, so it fails at once.
		if (gatt == null) {
			connectFailed(null);
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public synchronized void sendData(byte[] data) {
		if (!connected || gatt == null || serial == null) {
			return;
		}
		serial.setValue(data);
		// Without response, the write does not wait for the peripheral to acknowledge each frame.
		serial.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		gatt.writeCharacteristic(serial);
	}

	/**
	 * Makes the handler usable again after onDestroy.
	 */
	public void onStart() {
		destroyed = false;
	}

	/**
	 * Stops the scan and closes the link, without reporting it to the listeners.
	 */
	public synchronized void onDestroy() {
		// Stops any scan first, so its timeout cannot report onScanFinished after destruction.
		scanLeDevice(false);
		destroyed = true;
		// The fields are cleared before the gatt is closed, so the disconnect's callback no longer
		// matches gatt and no onConnected(false) is reported.
		BluetoothGatt oldGatt = gatt;
		gatt = null;
		serial = null;
		connected = false;
		if (oldGatt != null) {
			oldGatt.disconnect();
			oldGatt.close();
		}
	}

	/**
	 * A connection attempt that fails asks the user to restart Bluetooth.
	 */
	private void connectFailed(BluetoothGatt failedGatt) {
		if (failedGatt != null) {
			failedGatt.close();
		}
		// Clearing gatt makes later callbacks from the failed attempt stale and lets connect try
		// again.
		gatt = null;
		context.sendBroadcast(new Intent("ACTION_BLUETOOTH_RESTART"));
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			// GATT callbacks arrive on a Binder thread; the lock orders them with connect,
			// sendData and onDestroy.
			synchronized (BluetoothHandler.this) {
				onConnectionStateChanged(g, status, newState);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			synchronized (BluetoothHandler.this) {
				onServicesFound(g, status);
			}
		}

		private void onConnectionStateChanged(BluetoothGatt g, int status, int newState) {
			if (g != gatt) {
				return;
			}
			// The connection is up, but connected is set only after discovery succeeds in
			// onServicesFound.
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				if (!g.discoverServices()) {
					connectFailed(g);
				}
			} else if (connected) {
				connected = false;
				serial = null;
				gatt = null;
				g.close();
				if (onConnectedListener != null) {
					onConnectedListener.onConnected(false);
				}
			} else {
				connectFailed(g);
			}
		}

		private void onServicesFound(BluetoothGatt g, int status) {
			if (g != gatt) {
				return;
			}
			BluetoothGattService service = g.getService(SERIAL_SERVICE);
			BluetoothGattCharacteristic characteristic = service == null ? null
					: service.getCharacteristic(SERIAL_CHARACTERISTIC);
			if (status != BluetoothGatt.GATT_SUCCESS || characteristic == null) {
				// Forgotten first, so the disconnect's own callback does not report the failure again.
				gatt = null;
				g.disconnect();
				connectFailed(g);
				return;
			}
			// The local switch routes notifications to onCharacteristicChanged, and the descriptor
			// write asks the peripheral to send them; without the descriptor only the local half
			// is done.
			g.setCharacteristicNotification(characteristic, true);
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				g.writeDescriptor(descriptor);
			}
			// Set last, after notifications are enabled, so sendData stays idle until the link is
			// ready.
			serial = characteristic;
			connected = true;
			if (onConnectedListener != null) {
				onConnectedListener.onConnected(true);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
			// Not synchronized; len is always the full length of the current value.
			byte[] data = characteristic.getValue();
			if (data != null && onRecievedDataListener != null) {
				onRecievedDataListener.onRecievedData(data, data.length);
			}
		}
	};
}
