/*
 * Base activity that starts and binds the data-manager service, keeps the Bluetooth handler,
 * transmitter and settings the service hands out, and turns the service's broadcasts into calls on
 * abstract hooks for subclasses. Binding in onStart fills the shared fields through serviceConn.
 * The receiver registered in onResume and removed in onPause dispatches on the intent action. It
 * polls the drone for its version after a connect, shows an update dialog from the cached version
 * file and launches the installer once the APK is downloaded. Most branches need the service to be
 * bound, since they use the transmitter, handler or settings it supplied.
 */
package com.melvotix.elf_vrdrone;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.melvotix.ble.BluetoothHandler;
import com.melvotix.datamanager.DataManagerService;
import com.melvotix.utils.Paths;
import com.melvotix.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class ManagerActivity extends Activity {

	/**
	 * Request codes passed to startActivityForResult so results can be told apart;
	 * EnableBluetoothRequestCode tags the system prompt to switch Bluetooth on.
	 */
	protected static int GoToControlActivityRequestCode = 1;
	protected static int EnableBluetoothRequestCode = 2;
	/*Service是否已连接*/
    protected boolean dataManagerServiceIsConnected = false;
	
	/**
	 * Firmware version reported by the drone; 0 means not yet known, and that is what keeps the
	 * polling thread sending version requests.
	 */
	protected int versionId = 0;
	
	/*Binder*/
	private DataManagerService.DataManagerBinder binder;
	/*Service*/
	protected DataManagerService dataManagerService;
	/*BluetoothHandler*/
	protected BluetoothHandler bluetoothHandler;
	protected Transmitter transmitter;
	/**
	 * Holds the shared settings from onCreate until the service connects, then the service's
	 * instance, and null after a disconnect.
	 */
	protected ApplicationSettings appSettings;
	/*ServiceConnection*/
	protected ServiceConnection serviceConn = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Drops every reference obtained from the service so nothing keeps using that
			// service's objects; the subclass hook runs last, after the fields are cleared.
			dataManagerServiceIsConnected = false;
			binder = null;
			dataManagerService = null;
			bluetoothHandler = null;
			
			/*当bluetoothHandler断开后，需要重置transmitter中的bluetoothHandler，否则再启动时Receiver的bluetoothHandler和Transmitter的bluetoothHandler就不相同*/
			if (transmitter != null) {
				transmitter.setBluetoothHandler(bluetoothHandler);
			}
			transmitter = null;
			appSettings = null;
			
			onChildServiceDisconnected(name);
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The fields are filled before onChildServiceConnected, so subclasses can use the
			// handler, transmitter and settings inside the hook.
			dataManagerServiceIsConnected = true;
			binder = (DataManagerService.DataManagerBinder)service;
			
			dataManagerService = binder.getService();
			bluetoothHandler = dataManagerService.getBluetoothHandler();
			transmitter = dataManagerService.getTransmitter();
			appSettings = dataManagerService.getApplicationSettings();
			
			onChildServiceConnected(name, service);
		}
	};
	
	/*广播*/
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each action tested here must also be added to the filter in onResume, or its branch
			// never runs.
			if (intent.getAction().equals("ACTION_ENABLE_BLUETOOTH")) {
				// The user's answer comes back through onActivityResult under
				// EnableBluetoothRequestCode.
				Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(mIntent, EnableBluetoothRequestCode);
				
			} else if (intent.getAction().equals("ACTION_BLUETOOTH_CONNECT_STATUS")) {
				
				onConnectStatus(intent.getBooleanExtra("isConnected", false), true);
				
				
				// On connect, a worker thread asks for the firmware version. While versionId is
				// still 0 it sends a version request and sleeps a second, and it leaves once
				// ACTION_GET_VERSION sets versionId or the count passes 15. For example, a reply
				// that arrives during the third sleep ends the loop at the next check, with three
				// requests sent.
				if (intent.getBooleanExtra("isConnected", false)) {
					
					/*判断版本号*/
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
								int tryCnt = 0;
								while (tryCnt <= 15) {
									if (versionId == 0 && bluetoothHandler != null) {
										tryCnt ++;
										bluetoothHandler.sendData(OSDCommon.getSimpleCommand(OSDCommon.MSPCommnand.MSP_GET_VERSION));
									}
									if (versionId > 0) {
										break;
									}
									Thread.sleep(1000);
								}
								
								// This runs on the worker thread, so onVersionId is called off the
								// main thread here. A version of 36 or above turns throttle
								// return-to-center on; 35, or an unknown 0, turns it off.
								appSettings.setThrottleReturnToCenter(versionId >= 36 ? true:false);
								onVersionId(versionId);
								Thread.sleep(200);
								// After a short pause, the flight status is requested as the last
								// step of the connect sequence.
								bluetoothHandler.sendData(OSDCommon.getSimpleCommand(OSDCommon.MSPCommnand.MSP_GET_FLIGHT_STATUS));
								
							} catch (InterruptedException e) {
								e.printStackTrace();
							}	
						}
					}).start();
				}
				
			} else if (intent.getAction().equals("ACTION_BATTERY_VOLTAGLE")) {

				onBatteryStatus(intent.getIntExtra("batteryValue", 0));
				
			} else if (intent.getAction().equals("ACTION_GET_VERSION")) {
				
				// Storing the version here is also what stops the polling loop started on connect.
				versionId = intent.getIntExtra("versionId", 0);
				
				appSettings.setThrottleReturnToCenter(versionId >= 36 ? true:false);
				onVersionId(versionId);
				
			} else if (intent.getAction().equals("ACTION_CALIBRATION")) {

				int progress = intent.getIntExtra("progress", 0);
				onCalibrationProgress(progress);

			} else if (intent.getAction().equals("ACTION_FLIGHTSTATUS_ARMED")) {

				onArmStatus(intent.getByteExtra("armed", (byte)0));
				
			} else if (intent.getAction().equals("ACTION_SDCARD_SPACE")) {

				String sdcardSpace = intent.getStringExtra("sdcardSpace");
				// A missing extra is shown as "---".
				onSdcardSpace(sdcardSpace == null ? "---" : sdcardSpace);
				
			} else if (intent.getAction().equals("ACTION_VERSION_UPDATE")) {
				
				String fileContents = "";

				// The cached version.txt is read as GB2312 and only one language section is kept.
				// In Chinese locales that is the lines after a "Chinese" line up to an "English"
				// line; otherwise it is every line after an "English" line. For the lines Chinese,
				// a, English, b the message gets "a" in Chinese and "b" otherwise. A missing file
				// leaves the details empty, and the dialog is shown either way.
				try {
					BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(Paths.cachePath +"version.txt"), "GB2312"));

					String line;
					boolean start = false;
					
					while ((line = br.readLine()) != null) {
						
						if (start) {
							if (Utils.isZh(context) && !line.startsWith("English")) {
								fileContents += line + '\n';
							} 
							
							if (!Utils.isZh(context)) {
								fileContents += line + '\n';
							} 
						}
						
						if (Utils.isZh(context) && line.startsWith("Chinese")) {
							start = true;
						} else if (Utils.isZh(context) && line.startsWith("English")) {
							start = false;
						}
						
						if(!Utils.isZh(context) && line.startsWith("English")) {
							start = true;
						} 
					}
					br.close();

				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				new AlertDialog.Builder(ManagerActivity.this)
						.setTitle(getResources().getString(R.string.version_update))
						.setPositiveButton(getResources().getString(R.string.install), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Utils.showMessage(ManagerActivity.this, getResources().getString(R.string.downloading));
								// The download runs in the service, and its completion arrives
								// later as ACTION_APK_DOWNLAD_OK.
								dataManagerService.startDownloadApkFile();
							}
						})
						.setMessage(getResources().getString(R.string.install_new_version_msg) + '\n' + fileContents)
						.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									FileInputStream fis = new FileInputStream(Paths.cachePath + "version.txt");
									byte[] buf = new byte[4]; // 设定一个保存数据的byte数组

									// Only the first four bytes are checked; they are turned into
									// a string with the platform charset before looking for F.
									fis.read(buf, 0, 4);

									if (new String(buf).contains("F")) { //文件头含F时关闭界面
										finish();
									}
									fis.close();

								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						})
						.show();
				
			} else if (intent.getAction().equals("ACTION_APK_DOWNLAD_OK")) {
				// 取得APK文件路径
				File apkfile = new File(Paths.cachePath  + "elf_vrdrone.apk");
				// 通过Intent安装APK文件
				Intent intent1 = new Intent(Intent.ACTION_VIEW);
				// Hands the downloaded package to the system installer through a file URI, then
				// clears the downloaded flag in the settings.
				intent1.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
				startActivity(intent1);
				appSettings.setNewVersionApkFileDownloaded(false);
			}
			
			// Every received action, including ACTION_BLUETOOTH_RESTART, which has no branch
			// above, is passed on to the subclass after the built-in handling.
			onBroadcastReceived(context, intent);
		}
	};
	
	/**
	 * Hooks the subclass implements. The broadcast ones run on the main thread, except
	 * onVersionId, which is also called from the version-polling worker thread.
	 */
	protected abstract void onBatteryStatus(int batteryValue);
	protected abstract void onArmStatus(int armed);
	protected abstract void onCalibrationProgress(int progress);
	protected abstract void onSdcardSpace(String sdcardSpace);
	protected abstract void onBroadcastReceived(Context context, Intent intent);
	protected abstract void onVersionId(int versionId);
	protected abstract void onChildServiceConnected(ComponentName name,IBinder service);
	protected abstract void onChildServiceDisconnected(ComponentName name);
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Settings are fetched directly here so they exist before the service binds; dual-screen
		// mode is forced on at each creation.
		appSettings = ApplicationSettings.getSharedApplicationSettings(getApplicationContext());
		appSettings.setTwoScreens(true); //初始化为双屏模式
	}

	/**
	 * Starts or stops the transmitter to match the link state, optionally plays a cached sound,
	 * and on disconnect starts a new BLE scan. It needs the service bound, since it dereferences
	 * transmitter and bluetoothHandler.
	 */
	public void onConnectStatus(boolean isConnected, boolean sound) {
		
		if (isConnected) {
			transmitter.start();
			if (sound) {
				Utils.playSound(this, Paths.cachePath + "connected.wav");
			}
		} else {
			transmitter.stop();
			if (sound) {
				Utils.playSound(this, Paths.cachePath + "disconnected.wav");
			}
			bluetoothHandler.scanLeDevice(true);
		}
		
		// Whether connecting or disconnecting, channels 0 to 2 are reset to 125 and channel 3 to
		// 1.
		transmitter.setChannel(0, 125F);
		transmitter.setChannel(1, 125F);
		transmitter.setChannel(2, 125F);
		transmitter.setChannel(3, 1F);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();	
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so broadcasts are only handled while this
		// activity is in the foreground.
		unregisterReceiver(broadcastReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("ACTION_ENABLE_BLUETOOTH");
		myIntentFilter.addAction("ACTION_BLUETOOTH_CONNECT_STATUS");
		myIntentFilter.addAction("ACTION_BATTERY_VOLTAGLE");
		myIntentFilter.addAction("ACTION_FLIGHTSTATUS_ARMED");
		myIntentFilter.addAction("ACTION_BLUETOOTH_RESTART");
		myIntentFilter.addAction("ACTION_VERSION_UPDATE");
		myIntentFilter.addAction("ACTION_APK_DOWNLAD_OK");
		myIntentFilter.addAction("ACTION_SDCARD_SPACE");
		myIntentFilter.addAction("ACTION_GET_VERSION");
		myIntentFilter.addAction("ACTION_CALIBRATION");
		registerReceiver(broadcastReceiver, myIntentFilter);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		/*启动并绑定Service*/
		Intent intent = new Intent(getApplicationContext(), DataManagerService.class);
		// Starting the service as well as binding keeps it running independently of the binding;
		// the binding delivers the shared fields through serviceConn.
		startService(intent);
		bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
	}
}
