/*
 * Runs the flight-control screen. Two on-screen joystick panels feed a TouchHandlerTwoJoystickMode
 * that is handed the transmitter inherited from ManagerActivity, while buttons arm or disarm,
 * calibrate, record, take snapshots and cycle the video view. Arming holds channel 0 at an extreme
 * value for 2.5 s, and the armed state itself is applied only when onArmStatus reports back.
 * Base-class callbacks for battery, arm status, version and calibration progress update the
 * on-screen readouts. A Timer posts to a main-thread Handler to blink the recording indicator, and
 * a non-null timer field marks that blinking is running.
 */
package com.melvotix.elf_vrdrone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvotix.camera.Camera;
import com.melvotix.camera.VideoDisplayer;
import com.melvotix.datamanager.BluetoothDataProcessor;
import com.melvotix.utils.Utils;
import com.melvotix.view.TouchHandlerTwoJoystickMode;

import java.util.Timer;
import java.util.TimerTask;

public class ControlActivity extends ManagerActivity {
	private TextView textViewRec;
	private ImageView imageViewRec;
	private LinearLayout linearLayoutJoystick;
	/**
	 * Non-null exactly while the record indicator blinks; the handler and recStatusChange check it
	 * so ticks arriving after cancellation are dropped.
	 */
	private Timer timer;
	private RelativeLayout relativeLayoutControlLeft;
	private RelativeLayout relativeLayoutControlRight;
	private VideoDisplayer videoDisplayer;
	private TouchHandlerTwoJoystickMode touchListener;
	private ImageView imageViewArm;
	private ImageView imageViewJoystickPointLeft;
	private ImageView imageViewJoystickPointRight;
	private ImageView imageViewControlRecord;
	/**
	 * Video mode that modeOnclick applies next, cycling 1, 2, 0; starting at 1 makes the first tap
	 * go to one-screen mode.
	 */
	private int mode = 1;
	private ProgressBar batteryValueProgressBar;
	private TextView batteryValueTextView;

	/**
	 * Drawable currently on the battery bar, so onBatteryStatus swaps drawable and text colour
	 * only when a reading crosses the warning threshold, not on every reading.
	 */
	private int progressDrawableId = R.drawable.progressbar_green_blue;

	/**
	 * Which message the next blink tick sends, true meaning hide next; the handler flips it after
	 * each message it acts on, but not when it drops a show.
	 */
	private boolean recShow = false;
	/**
	 * Built by the field initializer on the main thread, so visibility changes requested from the
	 * Timer thread run on the UI thread; what 0 hides the indicator, anything else shows it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				recHide();
			} else {
				// A show tick queued just before cancellation arrives after timer is nulled, and
				// returning here keeps the indicator hidden.
				if (timer == null) {
					return;
				}
				recShow();
			}
			recShow = !recShow;
		}
	};

	@Override
	public void onBackPressed() {
		if (!dataManagerService.isDisarmed()) {
			Utils.showMessage(this, getResources().getString(R.string.please_disarm));
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Must run after setContentView, because every lookup here depends on the layout chosen in
	 * onCreate; the starting channel values are set only if transmitter already exists.
	 */
	private void initParameters() {
		if (transmitter != null) {
			transmitter.setChannel(0, 125);
			transmitter.setChannel(1, 125);
			transmitter.setChannel(2, 125);
			transmitter.setChannel(3, 1);
		}
		batteryValueProgressBar = (ProgressBar) this.findViewById(R.id.batteryValueProgressBar);
		batteryValueTextView = (TextView) this.findViewById(R.id.batteryValueTextView);
		linearLayoutJoystick = (LinearLayout) this.findViewById(R.id.linearLayoutJoystick);
		relativeLayoutControlLeft = (RelativeLayout) this.findViewById(R.id.relativeLayoutControlLeft);
		relativeLayoutControlRight = (RelativeLayout) this.findViewById(R.id.relativeLayoutControlRight);
		imageViewArm = (ImageView) this.findViewById(R.id.imageViewArm);
		imageViewControlRecord = (ImageView) findViewById(R.id.imageViewControlRecord);
		imageViewJoystickPointLeft = (ImageView) this.findViewById(R.id.imageViewJoystickPointLeft);
		imageViewJoystickPointRight = (ImageView) this.findViewById(R.id.imageViewJoystickPointRight);

		imageViewJoystickPointLeft.setImageDrawable(getResources().getDrawable(R.drawable.joystick_point1));

		imageViewJoystickPointRight.setImageDrawable(getResources().getDrawable(R.drawable.joystick_point2));

		imageViewRec = (ImageView) this.findViewById(R.id.imageViewRec);
		textViewRec = (TextView) this.findViewById(R.id.textViewRec);
		recHide();
		videoDisplayer = (VideoDisplayer) this.findViewById(R.id.videoDisplayer);

		// One handler serves both panels; throttle side and return-to-centre come from stored
		// settings, though onVersionId can later override return-to-centre.
		touchListener = new TouchHandlerTwoJoystickMode(appSettings.throttleIsRight(), this,
				relativeLayoutControlLeft, relativeLayoutControlRight);

		relativeLayoutControlLeft.setOnTouchListener(touchListener);
		relativeLayoutControlRight.setOnTouchListener(touchListener);
		touchListener.setThrottleReturnToCenter(appSettings.isThrottleReturnToCenter());

		imageViewArm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				armOnClick(v);
			}
		});

	}


	/**
	 * Flips the stored two-screen setting and the displayer with it; only the switch to one screen
	 * calls Camera.startVideo, and a result of -2 shows decode_library_not_support.
	 */
	protected void twoSceenModeOnClick(View view) {
		if (appSettings.isTwoScreens()) {
			appSettings.setTwoScreens(false);
			videoDisplayer.setDisplayMode(VideoDisplayer.DISPLAY_MODE_ONE);
			int ret = Camera.startVideo();
			if (ret == -2) {
				Utils.showMessage(this, getResources().getString(R.string.decode_library_not_support));
			}
		} else {

			appSettings.setTwoScreens(true);
			videoDisplayer.setDisplayMode(VideoDisplayer.DISPLAY_MODE_TWO);

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Settings are read before setContentView because the throttle side chooses between
		// control_right and control_left.
		appSettings = ApplicationSettings.getSharedApplicationSettings(this);
		int source;
		if (appSettings.throttleIsRight()) {
			source = R.layout.control_right;
		} else {
			source = R.layout.control_left;
		}
		setContentView(source);
		Camera.setOnVideoStateChangedListener(null);
		initParameters();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The blink timer would keep firing for, and holding, the closed screen.
		recStatusPeriodCancel();
		// Camera.stopSdRecord runs on its own thread so onDestroy does not wait for it; the
		// service is unbound without waiting either.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Camera.stopSdRecord();
			}
		}).start();
		unbindService(serviceConn);
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * In this class only onArm and onDisarm change the service's disarm flag that onBackPressed
	 * and armOnClick read; both are driven by onArmStatus.
	 */
	public void onArm() {
		dataManagerService.setDisarm(false);
		imageViewArm.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_control_unlocked));
		Utils.showMessage(this, getResources().getString(R.string.armed));
	}

	public void onDisarm() {
		dataManagerService.setDisarm(true);
		imageViewArm.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_control_locked));
		Utils.showMessage(this, getResources().getString(R.string.disarmed));
	}

	public void onArming() {
		Utils.showMessage(this, getResources().getString(R.string.arming));
	}

	/**
	 * Holds channel 0 at 220 when armed or at 1 when disarmed for 2500 ms, then restores 125; the
	 * result arrives later via onArmStatus. Does nothing without bluetoothHandler and transmitter,
	 * and refuses while joystick parameters are uninitialized or video mode is on.
	 */
	public void armOnClick(View view) {
		if (bluetoothHandler == null || transmitter == null) {
			return;
		}
		if (!touchListener.parametersIsInitialized()) {
			Utils.showMessage(this, getResources().getString(R.string.joystick_init));
			return;
		}
		if (appSettings.isVideoMode()) {
			Utils.showMessage(this, getResources().getString(R.string.please_disable_video_mode));
			return;
		}
		touchListener.restoreToInitPosition();
		if (bluetoothHandler.isConnected()) {
			// The button stays disabled during the hold so a second tap cannot change channel 0
			// mid-command.
			view.setEnabled(false);
			view.setClickable(false);
			if (!dataManagerService.isDisarmed()) {
				transmitter.setChannel(0, 220);
			} else {
				transmitter.setChannel(0, 1);
			}

			// The delayed runnable only messages this main-thread Handler, so the restore and
			// re-enable happen 2500 ms after the tap.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					view.setEnabled(true);
					view.setClickable(true);
					transmitter.setChannel(0, 125);
				}
			};
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					handler.sendEmptyMessage(0);
				}
			}, 2500);

		} else {
			Utils.showMessage(this, getResources().getString(R.string.please_connect_bluetooth));
		}

	}

	/**
	 * A result of 0 is treated as stopped and 1 as started; any other value leaves the button and
	 * indicator unchanged.
	 */
	public void recordOnclick(final View v) {
		int ret = Camera.changeRecordeStatus(this);
		if (ret == 0) {
			((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.btn_control_record_stoped));
			Utils.showMessage(this, getResources().getString(R.string.recode_stoped));

			recStatusPeriodCancel();
		} else if (ret == 1) {
			((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.btn_control_record_started));
			Utils.showMessage(this, getResources().getString(R.string.recode_started));
			// recStatusPeriodChange toggles, so if blinking is already running this call stops it
			// instead.
			recStatusPeriodChange();
		}
	}

	public void takePhotoOnclick(View v) {
		Camera.sendSnapshotRequest(this);
	}

	/**
	 * Applies the current mode, then advances it: 1 gives alpha 0.1 panels, 2 fully transparent
	 * panels, 0 stops video and restores full opacity. Panels at alpha 0 still receive touches,
	 * since alpha does not affect touch dispatch.
	 */
	public void modeOnclick(View v) {
		if (mode == 0) {
			((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.btn_style_control_no_video));
			Camera.stopVideo();
			videoDisplayer.setDisplayMode(VideoDisplayer.DISPLAY_MODE_ONE);
			videoDisplayer.clearImage();
			relativeLayoutControlLeft.setAlpha(1.0f);
			relativeLayoutControlRight.setAlpha(1.0f);
		} else if (mode == 1) {
			((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.btn_style_control_one_screen));
			// One or two screens here depends on appSettings.isTwoScreens, not on mode, because
			// twoSceenModeOnClick just flips the stored setting.
			twoSceenModeOnClick(v);
			relativeLayoutControlLeft.setAlpha(0.1f);
			relativeLayoutControlRight.setAlpha(0.1f);

		} else if (mode == 2) {
			((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.btn_style_control_two_screen));
			twoSceenModeOnClick(v);

			relativeLayoutControlLeft.setAlpha(0.0f);
			relativeLayoutControlRight.setAlpha(0.0f);
		}

		mode++;
		if (mode == 3) {
			mode = 0;
		}

	}

	public void homeOnClick(View v) {
		// Goes through this class's onBackPressed, so leaving is refused while armed.
		onBackPressed();
	}

	/**
	 * Connect and disconnect both pass the base class's current transmitter field to the touch
	 * handler.
	 */
	@Override
	protected void onChildServiceDisconnected(ComponentName className) {
		touchListener.setTransmitter(transmitter);
	}

	@Override
	protected void onChildServiceConnected(ComponentName className, IBinder service) {
		touchListener.setTransmitter(transmitter);
	}

	@Override
	protected void onBroadcastReceived(Context context, Intent intent) {
		if (intent.getAction().equals("ACTION_BLUETOOTH_RESTART")) {
			Utils.showMessage(this, getResources().getString(R.string.please_restart_bluetooth));
		}
	}

	/**
	 * Maps a raw reading onto a 37-unit range above 170: progress = 100 * (value - 170) / 37
	 * capped at 100, minutes = (value - 170) * 8 / 37. For 174: 4 units, progress 10, text 0.9
	 * min.
	 */
	@Override
	protected void onBatteryStatus(int batteryValue) {
		int batteryMin = 170;
		float batteryWidth = 37;

		float aBattery = (batteryValue - batteryMin);
		
		int process = (int) (100.0f * (aBattery / batteryWidth));
		if (process > 100) {
			process = 100;
		}
		
		// remaining flight time in minutes
		float showValue = aBattery * 8.0f / batteryWidth;
		
		batteryValueProgressBar.setProgress(process);

		// The threshold is 10% of the range, 173.7; at or below it the bar turns red and the label
		// reads Warning instead of minutes.
		if (batteryValue > (batteryMin + (batteryWidth * 0.1f))) {
			if (progressDrawableId != R.drawable.progressbar_green_blue) {
				progressDrawableId = R.drawable.progressbar_green_blue;
				batteryValueProgressBar.setProgressDrawable(getResources().getDrawable(
						R.drawable.progressbar_green_blue));

				batteryValueTextView.setTextColor(0xFF39D6C7);
			}
			// String.format uses the default locale, so the decimal separator may be a comma.
			batteryValueTextView.setText(String.format("%.1f min", showValue));
		} else {
			if (progressDrawableId != R.drawable.progressbar_red) {
				progressDrawableId = R.drawable.progressbar_red;
				batteryValueTextView.setTextColor(0xFFFA1010);
				batteryValueProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_red));
			}
			batteryValueTextView.setText("Warning");
		}

	}

	public void calibrationOnclick(View v) {
		if (bluetoothHandler != null) {
			bluetoothHandler.sendData(OSDCommon.getSimpleCommand(OSDCommon.MSPCommnand.MSP_CALIBRATION));
		}
	}

	@Override
	protected void onArmStatus(int armStatus) {
		// status codes reported by the flight controller
		if (armStatus == BluetoothDataProcessor.MSP_ARM) {
			onArm();
		} else if (armStatus == BluetoothDataProcessor.MSP_ARMING) {
			onArming();
		} else if (armStatus == BluetoothDataProcessor.MSP_DISARM) {
			onDisarm();
		}
	}

	@Override
	protected void onSdcardSpace(String spaceString) {
	}

	@Override
	protected void onVersionId(int versionId) {
		// The reported version id overrides the stored return-to-centre setting applied in
		// initParameters.
		if (versionId >= 36) {
			touchListener.setThrottleReturnToCenter(true);
		} else {
			touchListener.setThrottleReturnToCenter(false);
		}
	}

	/**
	 * Reuses the battery bar and label, so the next onBatteryStatus call overwrites this progress.
	 */
	@Override
	protected void onCalibrationProgress(final int val) {
		batteryValueProgressBar.setProgress(val);
		if (val != 100) {
			batteryValueTextView.setText(String.valueOf(val));
		} else {

			batteryValueTextView.setText("calibration ok");
		}
	}

	public void recHide() {
		imageViewRec.setVisibility(android.view.View.INVISIBLE);
		textViewRec.setVisibility(android.view.View.INVISIBLE);
	}

	public void recShow() {
		imageViewRec.setVisibility(android.view.View.VISIBLE);
		textViewRec.setVisibility(android.view.View.VISIBLE);
	}

	/**
	 * Runs on the Timer thread every 500 ms and only posts a message alternating hide and show, so
	 * one blink cycle takes 1000 ms.
	 */
	public void recStatusChange() {
		if (timer != null) {
			if (recShow) {
				handler.sendEmptyMessage(0);
			} else {
				handler.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * Cancelling here leaves the indicator in whatever state the last tick set; a new timer's
	 * first tick fires immediately.
	 */
	public void recStatusPeriodChange() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		} else {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					recStatusChange();
				}
			}, 0, 500);
		}
	}

	/**
	 * Also sends a hide so the indicator is not left showing; does nothing when not blinking.
	 */
	public void recStatusPeriodCancel() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			handler.sendEmptyMessage(0);
		}
	}
}
