/*
 * Links a BluetoothHandler to the rest of the app. Its scan listener keeps the last device whose
 * name starts with "ELF" and connects to it when the scan ends; if none was found, it scans again
 * unless scanning is stopped or video mode is on. Connection changes go out as broadcasts.
 * Incoming chunks are put together in recvBuf/recOffset, which hold a partial frame between
 * callbacks. A frame is "$M>", a length byte at index 3, a command byte at index 4, the payload,
 * and one trailing byte, so it is payload + 6 bytes long. Complete frames go to
 * processReceivedData.
 */
package com.melvotix.datamanager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.melvotix.ble.BluetoothHandler;
import com.melvotix.elf_vrdrone.ApplicationSettings;
import com.melvotix.utils.Paths;
import com.melvotix.utils.Utils;

public class BluetoothDataProcessor {
	private byte[] recvBuf = new byte[1024];
    private int recOffset = 0;
	/**
	 * Java bytes are signed, so these codes are negative; -100 is 0x9C.
	 */
	public final static byte MSP_ARMING = -95;
	public final static byte MSP_DISARM = -104;
	public final static byte MSP_ARM = -105;
	public final static byte MSP_BATTERY_VOLTAGE = -103;
	public final static byte MSP_GET_VERSION = -102;
	public final static byte MSP_CALIBRATION = -101;
	public final static byte MSP_ALTITUDE = -100;
	public final static byte MSP_SET_RAW_RC_TINY = -106;

	private Context context;
	private BluetoothHandler bluetoothHandler;
	private AudioTalker audioTalker;
	
	public BluetoothDataProcessor(Context context, BluetoothHandler bluetoothHandler) {
		this.context = context;
		this.bluetoothHandler = bluetoothHandler;
	}
	
	/**
	 * When true, a scan that ends with no match does not start another scan.
	 */
	private boolean stopScan = false;
	
	public void setStopScan(boolean b) {
		stopScan = b;
		if (!stopScan) {
			bluetoothHandler.scanLeDevice(true);
		}
	}

	private BluetoothHandler.OnScanListener onScanListener = new BluetoothHandler.OnScanListener() {

		// Each onScan that matches overwrites this, so the last device reported during the scan
		// wins. It is cleared after the connect call.
		BluetoothDevice targetDevice;
		
		@Override
		public void onScanFinished() {
			if (targetDevice != null) {
				bluetoothHandler.connect(targetDevice.getAddress());
				targetDevice = null;
			} else {
				if (!stopScan) {
					if (!ApplicationSettings.getSharedApplicationSettings(context).isVideoMode()) {
						bluetoothHandler.scanLeDevice(true);
					}
				}
			}
		}
		
		@Override
		public void onScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (device.getName() != null) {
				if (device.getName().startsWith("ELF")) {
					targetDevice = device;
				}
			}
		}
	};
	
	public void setAudioTalker(AudioTalker audioTalker) {
		this.audioTalker = audioTalker;
	}
	
	private BluetoothHandler.OnConnectedListener onConnectedListener = new BluetoothHandler.OnConnectedListener() {
		
		@Override
		public void onConnected(boolean isConnected) {
			Intent intent = new Intent("ACTION_BLUETOOTH_CONNECT_STATUS");
			intent.putExtra("isConnected", isConnected);
			context.sendBroadcast(intent);
		}
	};

	private BluetoothHandler.OnRecievedDataListener onRecievedDataListener = new BluetoothHandler.OnRecievedDataListener()  {

		@Override
		public void onRecievedData(byte[] data, int len) {
			// Chunks longer than the 1024-byte buffer are dropped whole.
			if (data == null || len < 0 || len > data.length || len > recvBuf.length) {
				return;
			}
			// A chunk that begins with a header starts a new frame, and any buffered partial data
			// is dropped.
			if (len > 3 && data[0] == '$' && data[1] == 'M' && data[2] == '>') {
				int payloadLen = 0xFF & data[3];
				System.arraycopy(data, 0, recvBuf, 0, len);
				// Example: with payload 2 a frame is 8 bytes; a 5-byte chunk gives 5 - 6 < 2, so
				// it is kept with recOffset = 5.
				if (len - 6 < payloadLen) {
					recOffset = len;
				} else if (len - 6 == payloadLen) {
					processReceivedData(recvBuf, len);
					recOffset = 0;
				} else {
					// The chunk holds more than one frame: the first is handled, and the rest is
					// moved to the front and fed back through this method.
					processReceivedData(recvBuf, 6 + payloadLen);
					recOffset = 0;
					System.arraycopy(recvBuf, 6 + payloadLen, recvBuf, 0, len - payloadLen - 6);
					onRecievedData(recvBuf, len - payloadLen - 6);
				}

			} else {
				// 合并数据
				if (recOffset + len > 1024) {
					// Buffered bytes that would overflow are thrown away, and the chunk starts the
					// buffer fresh.
					recOffset = 0;
				}
				System.arraycopy(data, 0, recvBuf, recOffset, len);
				recOffset += len;

				// 再次判断
				if (recOffset > 3 && recvBuf[0] == '$' && recvBuf[1] == 'M' && recvBuf[2] == '>') {
					// Continuing the example, 3 more bytes make recOffset 8, and 8 - 6 == 2
					// completes the frame.
					if (recOffset - 6 >= (0xFF & recvBuf[3])) {
						int realLen = 0xFF & recvBuf[3];
						if (recOffset - 6 == realLen) {
							processReceivedData(recvBuf, recOffset);
							recOffset = 0;
						} else if (recOffset - 6 > realLen) {
							processReceivedData(recvBuf, realLen + 6);
							int surplusLen = recOffset - 6 - realLen;
							recOffset = 0;
							System.arraycopy(recvBuf, 6 + realLen, recvBuf, 0, surplusLen);
							onRecievedData(recvBuf, surplusLen);
						}
					}
				} 

				// The buffer does not begin with a header: the bytes up to the first "$M>" found
				// are dropped. If none is found, the bytes stay buffered as they are.
				if (recOffset > 2 && (recvBuf[0] != '$' || recvBuf[1] != 'M' || recvBuf[2] != '>')) {
					// 遍历，找到数据头
					int offset = -1;
					for (int i = 0; i < recOffset; ++i) {
						if (i + 2 < recOffset && recvBuf[i + 0] == '$' && recvBuf[i + 1] == 'M'
								&& recvBuf[i + 2] == '>') {
							offset = i;
							break;
						}
					}
					if (offset > 0) {
						System.arraycopy(recvBuf, offset, recvBuf, 0, recOffset - offset);
						recOffset -= offset;
					}
					return;
				}
			}
		}
		
	};

	/**
	 * Dispatches on the command byte at index 4 and always returns 0.
	 */
	public int processReceivedData(byte[] data, int len) {
		switch (data[4]) {
		case MSP_ALTITUDE:
			if (audioTalker != null) {
				// Little-endian 16-bit value in tenths: bytes 0x2C 0x01 give 300, which is spoken
				// as "30.0" plus the metre character.
				short altitude = (short)((0xFF & data[5]) + (0xFF & data[6])*256);
				String altitudeStr = String.valueOf(altitude / 10.0f) + "米";
				audioTalker.talk(altitudeStr);
			}
			break;
		case MSP_CALIBRATION:
			final int progress = (0xFF & data[5]);
			Intent intent2 = new Intent("ACTION_CALIBRATION");
			intent2.putExtra("progress", progress);
	        context.sendBroadcast(intent2);
			break;
		case MSP_GET_VERSION:
			final int versionId = (0xFF & data[5]);
			Intent intent3 = new Intent("ACTION_GET_VERSION");
			intent3.putExtra("versionId", versionId);
	        context.sendBroadcast(intent3);
			break;
		case MSP_BATTERY_VOLTAGE:
			final int batteryValue =  (0xFF & data[5]);
			// Receivers must match this action string exactly as it is spelled.
			Intent intent = new Intent("ACTION_BATTERY_VOLTAGLE");
			intent.putExtra("batteryValue", batteryValue);
	        context.sendBroadcast(intent);
			break;
		case MSP_ARM:
			Intent intent5 = new Intent("ACTION_FLIGHTSTATUS_ARMED");
			// All three arm states share one action, and this extra carries the command byte that
			// tells them apart.
			intent5.putExtra("armed", MSP_ARM);
			context.sendBroadcast(intent5);
			Utils.playSound(context, Paths.cachePath + "armed.wav");
			break;
		case MSP_DISARM:
			Intent intent6 = new Intent("ACTION_FLIGHTSTATUS_ARMED");
			intent6.putExtra("armed", MSP_DISARM);
			context.sendBroadcast(intent6);
			Utils.playSound(context, Paths.cachePath + "disarmed.wav");
			break;
		case MSP_ARMING:
			Intent intent7 = new Intent("ACTION_FLIGHTSTATUS_ARMED");
			intent7.putExtra("armed", MSP_ARMING);
			context.sendBroadcast(intent7);
			break;
		default:
			break;
		}
		return 0;
	}
	
	public BluetoothHandler.OnScanListener getOnScanListener() {
		return onScanListener;
	}
	
	public BluetoothHandler.OnConnectedListener getOnConnectedListener() {
		return onConnectedListener;
	}
	
	public BluetoothHandler.OnRecievedDataListener getOnRecievedDataListener() {
		return onRecievedDataListener;
	}
}
