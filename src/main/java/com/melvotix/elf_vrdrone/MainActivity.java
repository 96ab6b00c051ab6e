/*
 * Runs the main screen: a single container shows either the home page or the media page, with a
 * bottom tab bar and a left sliding menu. onCreate builds the views, puts a HomeFragment in the
 * container, offers to turn on Wi-Fi and starts a loop that broadcasts SD card space every five
 * seconds. currentFragment records which page is shown. Tab clicks swap the page and repaint the
 * tab icons, while the control tab opens a separate activity and onActivityResult brings back
 * home. Base-class callbacks for the service connection, battery, arm state and version id are
 * passed to the home page only while it is the current page.
 */
package com.melvotix.elf_vrdrone;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.desarrollodroide.libraryfragmenttransactionextended.FragmentTransactionExtended;
import com.melvotix.adapter.MediaListAdapter;
import com.melvotix.camera.Camera;
import com.melvotix.datamanager.BluetoothDataProcessor;
import com.melvotix.datamanager.DataManagerService;
import com.melvotix.datamanager.SensorDataProcessor;
import com.melvotix.utils.AsyncImageLoader;
import com.melvotix.utils.Paths;
import com.melvotix.utils.Utils;
import com.melvotix.view.CustomSlidingDrawer;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fields such as transmitter, bluetoothHandler, versionId, dataManagerService, serviceConn and the
 * request codes are not declared here, so they come from ManagerActivity.
 */
public class MainActivity extends ManagerActivity {

	private ImageView imageViewHome, imageViewControl, imageViewMedia;
	private TextView textViewHome, textViewControl, textViewMedia, textViewSdcard;
	private SlidingMenu slidingMenu;
	private CustomSlidingDrawer customSlidingDrawer;
	/**
	 * Together with backPressedCount, this makes two back presses within one second close the
	 * activity.
	 */
	private Timer exitTimer;
	private int backPressedCount = 0;
	private SensorDataProcessor sensorDataProcessor;
	private SensorManager mSensorManager;
	private List<Sensor> mSensors;
	private HomeFragment.OnMenuClickListener menuClickListener;
	/**
	 * Every callback below picks its target with instanceof on this field, so it must be set
	 * whenever the container's page changes.
	 */
	private Fragment currentFragment;
	private boolean isDestroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		//full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		//fragment controller
		imageViewHome = (ImageView) findViewById(R.id.imageViewHome);
		imageViewControl = (ImageView) findViewById(R.id.imageViewControl);
		imageViewMedia = (ImageView) findViewById(R.id.imageViewMedia);
		textViewHome = (TextView) findViewById(R.id.textViewHome);
		textViewControl = (TextView) findViewById(R.id.textViewControl);
		textViewMedia = (TextView) findViewById(R.id.textViewMedia);
		
		//sliding drawer
		customSlidingDrawer = (CustomSlidingDrawer) findViewById(R.id.customSlidingDrawer);
		
		//sd card location
		Paths.initPaths(this);
		
		//sliding menu
		LayoutInflater inflater = LayoutInflater.from(this);
		View slidingMenuView = inflater.inflate(R.layout.slidingmenu_left, null);
		textViewSdcard = (TextView) slidingMenuView.findViewById(R.id.textViewSdcard);
		slidingMenu = Utils.getSlidingMenu(this, slidingMenuView, null);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		// The menu background comes from the cache folder that Paths.initPaths set up a few lines
		// earlier.
		AsyncImageLoader.setImage(Utils.getSmallBitmap(Paths.cachePath + "background_home.png"), slidingMenu);
		
		//menu button toggles the sliding menu
		menuClickListener = new HomeFragment.OnMenuClickListener() {
			
			@Override
			public void onMenuOnclick(View v) {
				slidingMenu.toggle();
			}
		};
		
		//set fragment
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// The page starts with the transmitter and handler held at this moment; the service
		// callbacks hand it fresh ones later.
		HomeFragment homeFragment = new HomeFragment(getApplicationContext(), transmitter, bluetoothHandler);
		homeFragment.setOnMenuClickListener(menuClickListener);
		// Throttle return-to-center is on only for version ids of 36 and up: 35 gives false and 36
		// gives true.
		homeFragment.setThrottleReturnToCenter(versionId >= 36);
		currentFragment = homeFragment;
		fragmentTransaction.replace(R.id.container, homeFragment);
		fragmentTransaction.commit();
		
		//check wifi status
		final WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// The dialog appears only when Wi-Fi is off; the cancel button has no listener, so it just
		// dismisses.
		if (!wm.isWifiEnabled()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.enable_wifi))
					.setPositiveButton(getResources().getString(R.string.enable), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							wm.setWifiEnabled(true);
						}
					}).setMessage(getResources().getString(R.string.need_enable_wifi))
					.setNegativeButton(getResources().getString(R.string.cancel), null).show();
		}
		
		//sensor data processor
		sensorDataProcessor = new SensorDataProcessor();
		
		//show sdcard capacity in slide menu
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each pass sends the space string under the "sdcardSpace" extra, then sleeps 5000
				// ms. An interrupted sleep is printed and the loop goes on.
				while (!isDestroyed()) {
					String space = Camera.getSdcardSpace();
					Intent intent = new Intent("ACTION_SDCARD_SPACE");
					intent.putExtra("sdcardSpace", space);
					sendBroadcast(intent);
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	public CustomSlidingDrawer getCustomSlidingDrawer() {
		return customSlidingDrawer;
	}

	@Override
	public void onBackPressed() {
		// While the media page's menu is open, Back only closes that menu and does not count
		// toward exiting.
		if (currentFragment != null && currentFragment instanceof MediaPageFragment) {
			MediaPageFragment mediaPageFragment = (MediaPageFragment) currentFragment;
			if (mediaPageFragment.menuIsOpened()) {
				mediaPageFragment.closeMenu();
				return;
			}
		}
		// Each press cancels the previous reset and schedules a new one 1000 ms later. Trace:
		// press 1 gives count 1 and the hint, and press 2 within a second gives count 2 and
		// finish(). If more than a second passes, the task resets the count to 0, so the next
		// press counts as 1 again.
		if (exitTimer != null) {
			exitTimer.cancel();
		}
		exitTimer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				backPressedCount = 0;
			}
		};
		exitTimer.schedule(task, 1000);
		backPressedCount++;
		if (backPressedCount == 1) {
			Utils.showMessage(this, getResources().getString(R.string.please_press_again));
		} else if (backPressedCount == 2) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isDestroyed = true;
		// The service is unbound first and then stopped, and the reference is cleared so no later
		// call reaches it.
		unbindService(serviceConn);
		Intent intent = new Intent(getApplicationContext(), DataManagerService.class);
		stopService(intent);
		dataManagerService = null;
		// The shared bitmap is recycled and then nulled so no code keeps drawing a recycled
		// bitmap.
		if (Camera.sharedBitmap != null) {
			Camera.sharedBitmap.recycle();
		}
		Camera.sharedBitmap = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		// The sensor list is fetched here and kept in mSensors, which onStop needs, so onStop
		// assumes onResume has run.
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
		for (Sensor sensor : mSensors) {
			// Only accelerometer and orientation sensors feed the processor, at UI delay.
			if (sensor.getType() == Sensor.TYPE_ACCELEROMETER || sensor.getType() == Sensor.TYPE_ORIENTATION) {
				mSensorManager.registerListener(sensorDataProcessor, sensor, SensorManager.SENSOR_DELAY_UI);
			}
		}
		// When returning to this screen, any selection markers left on a media list item are
		// hidden and the adapter's static selection is cleared.
		MediaListAdapter.ViewContainer viewContainer = MediaListAdapter.getCurrentSelectedContainer();
		if (viewContainer != null) {
			viewContainer.leftSelectedImageView.setVisibility(View.INVISIBLE);
			viewContainer.rightSelectedImageView.setVisibility(View.INVISIBLE);
			MediaListAdapter.setCurrentSelectedContainerNull();
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onStop() {
		super.onStop();
		for (Sensor sensor : mSensors) {
			if (sensor.getType() == Sensor.TYPE_ACCELEROMETER || sensor.getType() == Sensor.TYPE_ORIENTATION) {
				mSensorManager.unregisterListener(sensorDataProcessor);
			}
		}
	}

	public void homeInMenuOnClick(View v) {
		// If the menu is open, home is loaded without animation and the toggle then closes the
		// menu. If it is closed, the toggle just opens it. Home is rebuilt even when it is already
		// shown.
		if (slidingMenu.isMenuShowing()) {
			changeToHomeWithAnimation(false);
		}
		slidingMenu.toggle();
	}

	public void settingsOnClick(View v) {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	public void shopElfOnClick(View v) {
		// ACTION_VIEW with a web address opens it in whatever browser the system picks.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri content_url = Uri.parse("http://www.store.example/estore/nano-drone.html");
		intent.setData(content_url);
		startActivity(intent);
	}

	public void aboutOnClick(View v) {
		Intent intent = new Intent(this, AboutElfActivity.class);
		startActivity(intent);
	}

	public void userGuideOnClick(View v) {
		Intent intent = new Intent(this, UserGuideActivity.class);
		startActivity(intent);
	}

	public void menuOnClick(View v) {
		slidingMenu.toggle(true);
	}

	public void homeOnClick(View v) {
		// Unlike the menu entry, the tab does nothing when home is already shown.
		if (!(currentFragment instanceof HomeFragment)) {
			changeToHomeWithAnimation(true);
		}
	}
	
	/**
	 * A new HomeFragment is built each time, so it must be given the throttle setting and the menu
	 * listener again. The Home tab gets the selected icon and one text color, and the other two
	 * tabs get the unselected icons and another color.
	 */
	private void changeToHomeWithAnimation(boolean withAnimation) {
		imageViewHome.setImageResource(R.drawable.home_selected);
		textViewHome.setTextColor(0xff38c2bc);
		imageViewControl.setImageResource(R.drawable.control_not_selected);
		textViewControl.setTextColor(0xff686868);
		imageViewMedia.setImageResource(R.drawable.media_not_selected);
		textViewMedia.setTextColor(0xff686868);
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		HomeFragment homeFragment = new HomeFragment(getApplicationContext(), transmitter, bluetoothHandler);
		homeFragment.setThrottleReturnToCenter(versionId >= 36);
		homeFragment.setOnMenuClickListener(menuClickListener);
		if (withAnimation) {
			// The extended transaction takes the outgoing page as an argument, so currentFragment
			// is reassigned only after it is built. Transition 1 is used for going home and 0 for
			// media.
			FragmentTransactionExtended fragmentTransactionExtended = new FragmentTransactionExtended(this,
					fragmentTransaction, currentFragment, homeFragment, R.id.container);
			currentFragment = homeFragment;
			fragmentTransactionExtended.addTransition(1);
			fragmentTransactionExtended.commit();
		} else {
			currentFragment = homeFragment;
			fragmentTransaction.replace(R.id.container, homeFragment);
			fragmentTransaction.commit();
		}
	}

	public void controlOnClick(View v) {
		// Leaving for control is refused unless the service reports the aircraft disarmed. This
		// needs dataManagerService to be non-null.
		if (!dataManagerService.isDisarmed()) {
			Utils.showMessage(this, getResources().getString(R.string.please_disarm));
		} else {
			if (currentFragment instanceof HomeFragment) {
				// Only when leaving the home page are the camera stream and SD recording stopped,
				// on a worker thread so the UI thread is not blocked.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Camera.stop();
						Camera.stopSdRecord();
					}
				}).start();
			}
			Intent intent = new Intent(this, ControlActivity.class);
			startActivityForResult(intent, GoToControlActivityRequestCode);
		}
	}

	public void mediaOnClick(View v) {
		if (!(currentFragment instanceof MediaPageFragment)) {
			// The media page has the same disarm condition as control. The tab repaint mirrors
			// changeToHomeWithAnimation with Media selected.
			if (!dataManagerService.isDisarmed()) {
				Utils.showMessage(this, getResources().getString(R.string.please_disarm));
			} else {
				imageViewHome.setImageResource(R.drawable.home_not_selected);
				textViewHome.setTextColor(0xff686868);
				imageViewControl.setImageResource(R.drawable.control_not_selected);
				textViewControl.setTextColor(0xff686868);
				imageViewMedia.setImageResource(R.drawable.media_selected);
				textViewMedia.setTextColor(0xff38c2bc);
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				MediaPageFragment mediaPageFragment = new MediaPageFragment();
				FragmentTransactionExtended fragmentTransactionExtended = new FragmentTransactionExtended(this,
						fragmentTransaction, currentFragment, mediaPageFragment, R.id.container);
				currentFragment = mediaPageFragment;
				fragmentTransactionExtended.addTransition(0);
				fragmentTransactionExtended.commit();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Back from control, the screen always ends on home: a media page is replaced without
		// animation, and an existing home page is only re-initialised.
		if (requestCode == GoToControlActivityRequestCode) {
			if (currentFragment instanceof MediaPageFragment) {
				changeToHomeWithAnimation(false);
			} else if (currentFragment instanceof HomeFragment) {
				// The control page cleared home's video listener; init() registers it again.
				((HomeFragment) currentFragment).init();
			}
		} else if (requestCode == EnableBluetoothRequestCode) {
			// After the Bluetooth enable prompt, the handler's enabled flag is synced with the
			// adapter and an LE scan starts, but only when the service is connected.
			if (dataManagerServiceIsConnected) {
				bluetoothHandler.setEnabled(bluetoothHandler.getBluetoothAdapter().isEnabled());
				bluetoothHandler.scanLeDevice(true);
			}
		}
	}
	
	@Override
	protected void onChildServiceDisconnected(ComponentName name) {
		// The steps match onChildServiceConnected, so the processor and home page take whatever
		// transmitter and handler the base class holds at this moment.
		sensorDataProcessor.setApplicationSettings(appSettings);
		sensorDataProcessor.setTransmitter(transmitter);
		if (currentFragment instanceof HomeFragment) {
			((HomeFragment) currentFragment).setTransmitter(transmitter);
			((HomeFragment) currentFragment).setBluetoothHandler(bluetoothHandler);
		}
	}

	@Override
	protected void onChildServiceConnected(ComponentName name, IBinder service) {
		sensorDataProcessor.setApplicationSettings(appSettings);
		sensorDataProcessor.setTransmitter(transmitter);
		if (currentFragment instanceof HomeFragment) {
			((HomeFragment) currentFragment).setTransmitter(transmitter);
			((HomeFragment) currentFragment).setBluetoothHandler(bluetoothHandler);
		}
	}

	@Override
	protected void onBroadcastReceived(Context context, Intent intent) {
		// No other broadcast action is handled here.
		if (intent.getAction().equals("ACTION_BLUETOOTH_RESTART")) {
			Utils.showMessage(this, getResources().getString(R.string.please_restart_bluetooth));
		}
	}

	@Override
	protected void onBatteryStatus(int batteryValue) {
		// Battery values reach only the home page; the media page never sees them.
		if (currentFragment != null && currentFragment instanceof HomeFragment) {
			((HomeFragment) currentFragment).onBatteryStatus(batteryValue);
		}
	}

	@Override
	protected void onArmStatus(int armStatus) {
		// Only armed, arming and disarmed are handled. Any other status is ignored.
		if (armStatus == BluetoothDataProcessor.MSP_ARM) {
			onArm();
		} else if (armStatus == BluetoothDataProcessor.MSP_ARMING) {
			onArming();
		} else if (armStatus == BluetoothDataProcessor.MSP_DISARM) {
			onDisarm();
		}
	}

	public void onArming() {
		Utils.showMessage(this, getResources().getString(R.string.arming));
		if (currentFragment instanceof HomeFragment) {
		}
	}

	public void onArm() {
		// The service's disarm flag is what controlOnClick and mediaOnClick check.
		dataManagerService.setDisarm(false);
		// onDisarm writes these same four channel values.
		transmitter.setChannel(0, 125);
		transmitter.setChannel(1, 125);
		transmitter.setChannel(2, 125);
		transmitter.setChannel(3, 1);
		Utils.showMessage(this, getResources().getString(R.string.armed));
		// The lock button shows the unlocked drawable while armed and the locked one after
		// onDisarm.
		if (currentFragment instanceof HomeFragment) {
			((HomeFragment) currentFragment).setDisarmed(false);
			((HomeFragment) currentFragment).setLockImage(getResources().getDrawable(R.drawable.btn_style_homepage_unlocked));
		}
	}

	public void onDisarm() {
		dataManagerService.setDisarm(true);
		transmitter.setChannel(0, 125);
		transmitter.setChannel(1, 125);
		transmitter.setChannel(2, 125);
		transmitter.setChannel(3, 1);
		Utils.showMessage(this, getResources().getString(R.string.disarmed));
		if (currentFragment instanceof HomeFragment) {
			((HomeFragment) currentFragment).setDisarmed(true);
			((HomeFragment) currentFragment).setLockImage(getResources().getDrawable(R.drawable.btn_style_homepage_locked));
		}
	}

	@Override
	protected void onSdcardSpace(String space) {
		// The label is the localized prefix followed directly by the space string, with no
		// separator added.
		textViewSdcard.setText("" + getResources().getString(R.string.sdcard_available) + space);
	}
	
	@Override
	protected void onVersionId(int versionId) {
		// This uses the same threshold as creation: for example, an id of 40 turns throttle
		// return-to-center on, and 30 turns it off. Only the page shown now is updated.
		if (currentFragment instanceof HomeFragment) {
			((HomeFragment) currentFragment).setThrottleReturnToCenter(versionId >= 36);
		}
	}

	@Override
	protected void onCalibrationProgress(int progress) {
		
	}
	
}
