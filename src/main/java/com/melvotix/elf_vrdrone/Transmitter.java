package com.melvotix.elf_vrdrone;

import com.melvotix.ble.BluetoothHandler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the stick channels (0 roll, 1 pitch, 2 yaw, 3 throttle: 0..250 with 125 the centre;
 * 4 flight mode: -1, 0 or 1) and, between start and stop, sends them every 50 ms as one
 * MSP_SET_RAW_RC_TINY frame of a byte each.
 */
public class Transmitter {
	private static final int PERIOD_MS = 50;

	private final float[] channels = new float[] { 125, 125, 125, 0, 0 };
	private BluetoothHandler bluetoothHandler;
	private Timer timer;

	public void setBluetoothHandler(BluetoothHandler bluetoothHandler) {
		this.bluetoothHandler = bluetoothHandler;
	}

	public void setChannel(int channel, float value) {
		channels[channel] = value;
	}

	public float getChannel(int channel) {
		return channels[channel];
	}

	public synchronized void start() {
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					BluetoothHandler handler = bluetoothHandler;
					if (handler != null) {
						handler.sendData(getFrame());
					}
				}
			}, 0, PERIOD_MS);
		}
	}

	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private byte[] getFrame() {
		byte[] payload = new byte[channels.length];
		for (int i = 0; i < channels.length; i++) {
			payload[i] = (byte) Math.round(channels[i]);
		}
		return OSDCommon.getCommand(OSDCommon.MSPCommnand.MSP_SET_RAW_RC_TINY, payload);
	}
}
