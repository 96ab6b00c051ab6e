/*
 * A bound Android service that sets up the drone link when a client binds: it loads the shared
 * settings, starts a version check, creates the BLE handler, wires a BluetoothDataProcessor's
 * scan, connect and data listeners into it, and creates a Transmitter on that handler. Clients
 * reach the service through DataManagerBinder and read the handler, transmitter and settings
 * through getters. A receiver registered in onCreate handles scan and disconnect request
 * broadcasts for the whole service lifetime. The version file and the update APK download on
 * background threads, and each reports its result by broadcast.
 */
package com.melvotix.datamanager;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import com.melvotix.ble.BluetoothHandler;
import com.melvotix.camera.VideoDisplayer;
import com.melvotix.download.FileDownloader;
import com.melvotix.elf_vrdrone.ApplicationSettings;
import com.melvotix.elf_vrdrone.R;
import com.melvotix.elf_vrdrone.Transmitter;
import com.melvotix.utils.Paths;
import com.melvotix.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DataManagerService extends Service {

	private boolean controlMode = GRAVITY_CONTROL_MODE;
	public static boolean GRAVITY_CONTROL_MODE = false;
	public static boolean NORMAL_CONTROL_MODE = true;

	/**
	 * Starts as disarmed; only setDisarm changes it.
	 */
	private boolean isDisarm=true;	
	public void setDisarm(boolean disarm){
		isDisarm = disarm;
	}
	public boolean isDisarmed(){
		return isDisarm;
	}
	private ApplicationSettings appSettings;

	public Transmitter getTransmitter() {
		return transmitter;
	}

	private Transmitter transmitter;

	public BluetoothHandler getBluetoothHandler() {
		return bluetoothHandler;
	}

	private BluetoothHandler bluetoothHandler;
	private BluetoothDataProcessor bluetoothDataProcessor;
	private AudioTalker audioTalker;
	@Override
	public IBinder onBind(Intent intent) {
		
		// Settings load on every bind, before anything below reads appSettings.
		appSettings = ApplicationSettings
				.getSharedApplicationSettings(getApplicationContext());
		appSettings.setVideoMode(false);

		audioTalker = new AudioTalker(getApplicationContext());
		
		VideoDisplayer.sharpness = appSettings.getSharpness();
		
		// checkVersion runs on the binding thread and may broadcast at once; only the download
		// itself moves to a worker thread.
		startDownloadVersionFile();
		
		if (appSettings.isVideoMode()) {// 视频模式
			return binder;
		}
		
		bluetoothHandler = new BluetoothHandler(getApplicationContext());

		// Without BLE support the service still binds, but processor and transmitter are never
		// created, so getTransmitter returns null.
		if (!bluetoothHandler.isSupportBle()) {
			Toast.makeText(getApplicationContext(),"Your device not support BL4.0" , Toast.LENGTH_LONG).show();
			return binder;
		}
		
		
		// With the adapter off, scanning is not started here; the enable request goes out by
		// broadcast, and a later ACTION_SCAN_BLUETOOTH_REQUEST reaches the receiver below, which
		// starts the scan.
		if (!bluetoothHandler.getBluetoothAdapter().isEnabled()) {
			Intent enableIntent = new Intent("ACTION_ENABLE_BLUETOOTH");
			sendBroadcast(enableIntent);
		}else{
			bluetoothHandler.setEnabled(true);
			bluetoothHandler.scanLeDevice(true);
		}
			
		// The handler reports scan results, connections and received data through the three
		// listeners this processor supplies.
		bluetoothDataProcessor = new BluetoothDataProcessor(
				getApplicationContext(), bluetoothHandler);
		bluetoothDataProcessor.setAudioTalker(audioTalker);

		bluetoothHandler.setOnScanListener(bluetoothDataProcessor
				.getOnScanListener());
		bluetoothHandler.setOnConnectedListener(bluetoothDataProcessor
				.getOnConnectedListener());
		bluetoothHandler.setOnRecievedDataListener(bluetoothDataProcessor
				.getOnRecievedDataListener());

		// The transmitter shares the same handler instance the processor listens on.
		transmitter = new Transmitter();
		transmitter.setBluetoothHandler(bluetoothHandler);

		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Registered here and unregistered in onDestroy, so the receiver is active for the
		// service's whole lifetime, before and after binds.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_SCAN_BLUETOOTH_REQUEST");
		intentFilter.addAction("ACTION_DISCONNECT_BLUETOOTH_REQUEST");
		registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		audioTalker.disconnect();
		
		// The processor's stop-scan flag is set before the handler is destroyed; nulling the field
		// makes the receiver's null checks skip it afterwards.
		if (bluetoothHandler != null) {

			if (bluetoothDataProcessor != null) {
				bluetoothDataProcessor.setStopScan(true);
			}

			bluetoothHandler.onDestroy();
			bluetoothHandler = null;
		}
		unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A scan request restarts the handler with onStart before scanning; it is ignored
			// until onBind has created a handler.
			if (intent.getAction().equals("ACTION_SCAN_BLUETOOTH_REQUEST")) {
				if(bluetoothHandler!=null){
					bluetoothHandler.onStart();
					bluetoothHandler.scanLeDevice(true);
				}
				
			} else if (intent.getAction().equals(
					"ACTION_DISCONNECT_BLUETOOTH_REQUEST")) {
				if(bluetoothHandler!=null){
					// Connected: only a sound plays before teardown; not connected: the running
					// scan is stopped first. Either way the field still holds the handler, so a
					// later scan request calls onStart on it again.
					if(bluetoothHandler.isConnected()){
						Utils.playSound(context, Paths.cachePath+"disconnected.wav");//断开 音效
					}else{
						bluetoothHandler.scanLeDevice(false);
					}
					
					bluetoothHandler.onDestroy();
				}
				
			}
		}
	};

	public ApplicationSettings getApplicationSettings() {
		return appSettings;
	}

	private DataManagerBinder binder = new DataManagerBinder();

	public class DataManagerBinder extends Binder {
		public DataManagerService getService() {
			return DataManagerService.this;
		}

	}
	
	private FileDownloader apkFileDownloader = new FileDownloader(Paths.cachePath + "elf_vrdrone.apk"); 
	private boolean apkFileDownloading = false;
	
	public boolean isNewVersionApkFileDownloaded(){
		return appSettings.isNewVersionApkFileDownloaded();
	}
	
	public void startDownloadApkFile(){
		
		// Three cases: idle and not yet downloaded starts a download; idle and already downloaded
		// rebroadcasts ACTION_APK_DOWNLAD_OK at once; a download in progress does nothing.
		if(apkFileDownloading == false && appSettings.isNewVersionApkFileDownloaded()==false){
			apkFileDownloading = true;
			new Thread(new Runnable(){
	
				@Override
				public void run() {
					// The stored flag is cleared first, so an interrupted download is not taken as
					// complete.
					appSettings.setNewVersionApkFileDownloaded(false);
					apkFileDownloader.download("https://updates.example/download/android/drone.apk",new FileDownloader.OnDownloadProgressListener(){
	
						@Override
						public void onDownloadProgressListener(int prog) {
							// At 100 the OK broadcast goes out first, then a progress broadcast
							// carrying 100, so progress listeners also see completion.
							if(prog ==100) {
								apkFileDownloading = false;
								appSettings.setNewVersionApkFileDownloaded(true);
								Intent intent = new Intent("ACTION_APK_DOWNLAD_OK");
								sendBroadcast(intent);
							}	
							Intent intent = new Intent("ACTION_APK_DOWNLAD_PROGRESS");
							intent.putExtra("progress", prog);
							sendBroadcast(intent);
						}
						
					});
					// Over, downloaded or not, so a failed download can be asked for again.
					apkFileDownloading = false;
				}
				
			}).start();
		}else if(apkFileDownloading == false && appSettings.isNewVersionApkFileDownloaded()==true){
			Intent intent = new Intent("ACTION_APK_DOWNLAD_OK");
			sendBroadcast(intent);
		}
	}
	
	
	
	private FileDownloader versionFileDownloader = new FileDownloader(Paths.cachePath + "version.txt");
	private boolean versionFileDownloading = false;
	

	public void startDownloadVersionFile(){
		// A download happens only when checkVersion returns true, which includes the case where no
		// version file exists yet.
		boolean updateVersionFile = checkVersion();
		if(versionFileDownloading == false && updateVersionFile){
			versionFileDownloading = true;
			new Thread(new Runnable(){
	
				@Override
				public void run() {
					versionFileDownloader.download("https://updates.example/download/android/version.txt",new FileDownloader.OnDownloadProgressListener(){
	
						@Override
						public void onDownloadProgressListener(int prog) {
							if(prog ==100){
								versionFileDownloading = false;
								// Re-reads the freshly written file so its broadcast reflects the
								// new version; the return value is not used here.
								checkVersion();
							}
							
						}
						
					});
					versionFileDownloading = false;
				}
				
			}).start();
		}
	}
	
	// Returns true when the version file should be downloaded again,
	// false when a newer version has been announced.
	public boolean checkVersion(){
		boolean updateVersionFile = true;
		File file = new File(Paths.cachePath + "version.txt");
		try {
			FileInputStream fis = new FileInputStream(file);
			// Only the first three bytes count and all must be digits; "105" becomes 105. With
			// installed code 104 this sends ACTION_VERSION_UPDATE and returns false; with 105 or
			// more it sends the is_lastest text and returns true. Short or non-digit content, or a
			// missing file, returns true.
			byte[] ver = new byte[3];
			int len = fis.read(ver, 0, 3);
			if(len != 3){
				updateVersionFile = true;
			}else if(Utils.isDigital(ver[0])&&Utils.isDigital(ver[1])&&Utils.isDigital(ver[2])){
				int currentVersionCode = Utils.getVersionCode(getApplicationContext());
				int newVersionCode =Integer.valueOf(new String(ver));
				if (currentVersionCode < newVersionCode) {
					updateVersionFile = false;
					Intent intent = new Intent("ACTION_VERSION_UPDATE");
					sendBroadcast(intent);
				}else{
					updateVersionFile = true;
					Intent intent = new Intent("ACTION_UPDATE_INFORMATION");
					intent.putExtra("update_information", getResources().getString(R.string.is_lastest));
					sendBroadcast(intent);
				}
			}else{
				updateVersionFile = true;
			}
			fis.close();
		
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return updateVersionFile;
	}
	
}
