/*
 * Maps each MSPCommnand to its command byte, most of them taken from BluetoothDataProcessor.
 * getCommand wraps a payload in a request frame, and getSimpleCommand is the empty-payload case.
 */
package com.melvotix.elf_vrdrone;

import com.melvotix.datamanager.BluetoothDataProcessor;

/**
 * Builds MSP requests: "$M<", payload length, command, payload, then the XOR of length, command
 * and payload.
 */
public class OSDCommon {

	public enum MSPCommnand {
		MSP_SET_RAW_RC_TINY(BluetoothDataProcessor.MSP_SET_RAW_RC_TINY),
		MSP_GET_VERSION(BluetoothDataProcessor.MSP_GET_VERSION),
		MSP_CALIBRATION(BluetoothDataProcessor.MSP_CALIBRATION),
		MSP_GET_FLIGHT_STATUS((byte) -96);

		private final byte value;

		MSPCommnand(byte value) {
			this.value = value;
		}

		public byte getValue() {
			return value;
		}
	}

	public static byte[] getSimpleCommand(MSPCommnand command) {
		return getCommand(command, new byte[0]);
	}

	public static byte[] getCommand(MSPCommnand command, byte[] payload) {
		// Six framing bytes surround the payload. An empty payload gives a 6-byte frame whose
		// checksum equals the command byte, since 0 XOR command is the command.
		byte[] frame = new byte[6 + payload.length];
		frame[0] = '$';
		frame[1] = 'M';
		frame[2] = '<';
		frame[3] = (byte) payload.length;
		frame[4] = command.getValue();
		byte checksum = (byte) (frame[3] ^ frame[4]);
		for (int i = 0; i < payload.length; i++) {
			frame[5 + i] = payload[i];
			checksum ^= payload[i];
		}
		frame[5 + payload.length] = checksum;
		return frame;
	}
}
