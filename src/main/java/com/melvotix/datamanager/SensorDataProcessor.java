/*
 * A sensor listener that turns phone tilt into roll and pitch channel values, and compass heading
 * into a yaw value, for the Transmitter while the static gravity flag in TouchHandlerGravityMode
 * is on. It ignores every event until both setTransmitter and setApplicationSettings have been
 * called. Accelerometer events compute tilt angles and capture zero references whenever the
 * gravity flag changes, including the latest heading stored by orientation events. Orientation
 * events store that heading and, in compass mode, send its offset from the zero heading as yaw.
 */
package com.melvotix.datamanager;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.melvotix.elf_vrdrone.ApplicationSettings;
import com.melvotix.elf_vrdrone.Transmitter;
import com.melvotix.utils.Utils;
import com.melvotix.view.TouchHandlerGravityMode;

public class SensorDataProcessor implements SensorEventListener {

	private Transmitter transmitter;

	public void setTransmitter(Transmitter transmitter) {
		this.transmitter = transmitter;
	}

	private ApplicationSettings appSettings;

	public void setApplicationSettings(ApplicationSettings appSettings) {
		this.appSettings = appSettings;
	}

	/**
	 * Captured at each gravity-mode toggle; channel values come from the deviation from these
	 * angles.
	 */
	private float degreeRollZero = 0.0f;
	private float degreePitchZero = 0.0f;

	private float directionZero = 0.0f;// Zero heading of the orientation sensor
	private boolean directionZeroUpdated = false;

	private float direction = 0.0f;

	private boolean lastEnableGravity = false;// Last seen gravity mode state; a change resets the zero angles

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Static and set from outside; while true, the gravity-off branch leaves channels 0 and 1
	 * untouched.
	 */
	public static boolean oneKeyArmPressed = false;

	@Override
	public void onSensorChanged(SensorEvent event) {

		if (transmitter == null || appSettings == null)
			return;

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

			float ax = event.values[0];
			float ay = event.values[1];
			float az = event.values[2];

			// acos of axz/g is how far gravity tilts out of the x-z plane. Example: ax=0, ay=4.9,
			// az=8.5 gives ratio about 0.866, i.e. 30°, kept positive; with az negative it becomes
			// 150. The clamp keeps rounding from pushing the ratio past 1 before acos.
			float axz = (float) Math.sqrt(ax * ax + az * az);
			float ayz = (float) Math.sqrt(ay * ay + az * az);

			float g = (float) Math.sqrt(ax * ax + ay * ay + az * az);
			float acosyxz = axz / g;
			if (acosyxz > 1)
				acosyxz = 1;
			if (acosyxz < -1)
				acosyxz = -1;

			float angle = (float) Math.acos(acosyxz);
			float degreesPitchTemp = (float) Math.toDegrees(angle);
			// When ay or az is exactly zero, none of the four cases apply and the angle stays
			// unsigned.
			if (ay > 0 && az > 0)
				degreesPitchTemp *= 1;
			if (ay < 0 && az > 0)
				degreesPitchTemp *= -1;
			if (ay > 0 && az < 0)
				degreesPitchTemp = 180 - degreesPitchTemp;
			if (ay < 0 && az < 0)
				degreesPitchTemp += -180;

			acosyxz = ayz / g;
			if (acosyxz > 1)
				acosyxz = 1;
			if (acosyxz < -1)
				acosyxz = -1;

			angle = (float) Math.acos(acosyxz);

			float degreesRollTemp = (float) Math.toDegrees(angle);
			if (ax > 0 && az > 0)
				degreesRollTemp *= 1;
			if (ax < 0 && az > 0)
				degreesRollTemp *= -1;
			if (ax > 0 && az < 0)
				degreesRollTemp = 180 - degreesRollTemp;
			if (ax < 0 && az < 0)
				degreesRollTemp += -180;

			// On toggle, the current tilt becomes the zero reference and directionZero takes the
			// last stored heading; directionZeroUpdated then lets yaw run.
			if (lastEnableGravity != TouchHandlerGravityMode.enableGravity) {// Changed
				lastEnableGravity = TouchHandlerGravityMode.enableGravity;
				degreeRollZero = degreesRollTemp;
				degreePitchZero = degreesPitchTemp;
				directionZero = direction;
				directionZeroUpdated = true;
			}

			if (TouchHandlerGravityMode.enableGravity) {
				
				// Dead zones are 5° for roll and 3° for pitch. Example: roll deviation 15°, scale
				// 100, offset 0, not selfie: 1.8*(15-5)=18, so channel 0 gets 143; at 60° the
				// product 99 is clamped to 90, giving 215. Selfie mode flips the sign.
				float ignoreMaxRoll = 5f;
				float ignoreMaxPitch = 3f;
				// The deviation is negated, so tilting past the zero in the positive angle
				// direction lowers the channel below 125.
				float ddy_global = -(degreesRollTemp - degreeRollZero);
				float ddx_global = -(degreesPitchTemp - degreePitchZero);
				float multiplyroll = (appSettings.getRollPitchScale() / 100f);
				float multiplypitch = (appSettings.getRollPitchScale() / 100f);
				float multiplyYaw = (appSettings.getYawScale() / 100f);
				if (ddy_global > ignoreMaxRoll) {
					transmitter
							.setChannel(
									0,
									125
											+ appSettings.getRollOffset()
											+ (appSettings.isSelfieMode()?-1:1) * multiplyroll
													* Utils.constrain(
															1.8f
																	* (ddy_global - ignoreMaxRoll),
															0, 90));
				} // Roll
				else if (ddy_global < -ignoreMaxRoll) {
					transmitter
							.setChannel(
									0,
									125
											+ appSettings.getRollOffset()
											+ (appSettings.isSelfieMode()?-1:1) * multiplyroll
													* Utils.constrain(
															1.8f
																	* (ddy_global + ignoreMaxRoll),
															-90, 0));
				} else {
					transmitter.setChannel(0, 125 + appSettings.getRollOffset());
				}

				// Pitch uses gain 2: a deviation of -10° gives 2*(-10+3)=-14, so channel 1 gets
				// 111 at scale 100.
				if (ddx_global > ignoreMaxPitch) {
					transmitter
							.setChannel(
									1,
									125
											+ appSettings.getPitchOffset()
											+ (appSettings.isSelfieMode()?-1:1) * multiplypitch
													* Utils.constrain(
															2f
																	* (ddx_global - ignoreMaxPitch),
															0, 90));
				} // Pitch
				else if (ddx_global < -ignoreMaxPitch) {
					transmitter
							.setChannel(
									1,
									125
											+ appSettings.getPitchOffset()
											+ (appSettings.isSelfieMode()?-1:1) * multiplypitch
													* Utils.constrain(
															2f
																	* (ddx_global + ignoreMaxPitch),
															-90, 0));
				} else {
					transmitter.setChannel(1, 125 + appSettings.getPitchOffset());
				}


			}else{
				if(!oneKeyArmPressed){
					transmitter.setChannel(0, 125); // default
					transmitter.setChannel(1, 125); // default
				}
			}

		} else if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			// Stored even while gravity mode is off, so the next toggle captures the current
			// heading as zero.
			direction = event.values[0];
			if (TouchHandlerGravityMode.enableGravity
					&& directionZeroUpdated && appSettings.isCompassMode()) {
				float ignoreAngle = 8;
				float ddir = direction - directionZero;
				// Wraps the difference into (-180, 180): heading 10 with zero 350 gives -340, then
				// 20. The 8° dead zone leaves 12, so yaw is 137 at scale 100, clamped to 0..250.
				if (ddir <= -180)
					ddir += 360;
				if (ddir >= 180)
					ddir -= 360;

				if (Math.abs(ddir) < ignoreAngle)
					ddir = 0;
				else if (ddir >= ignoreAngle)
					ddir -= ignoreAngle;
				else if (ddir <= -ignoreAngle)
					ddir += ignoreAngle;
				float multiplydir = (appSettings.getYawScale() / 100f);
				float yaw_value = 125 + multiplydir * ddir * 1;
				yaw_value = Utils.constrain(yaw_value, 0, 250);
				transmitter.setChannel(2, yaw_value);
			}
			// Turning gravity off clears the zero flag, so yaw stays at 125 in compass mode until
			// the next toggle captures a new zero.
			if (!TouchHandlerGravityMode.enableGravity) {
				directionZeroUpdated = false;
				if (appSettings.isCompassMode())
					transmitter.setChannel(2, 125);
			}
		}
	}
}
