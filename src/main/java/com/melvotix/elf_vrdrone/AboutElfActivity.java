/*
 * Shows the about screen: version text, navigation buttons, a web shop link and an in-app update
 * flow. The update button asks the bound DataManagerService to start downloading a new APK. If one
 * is already downloaded, it sends 100 straight to the handler instead. Download progress arrives
 * as broadcasts, which the receiver turns into handler message codes. The service is bound from
 * onStart to onStop and the receiver is registered from onResume to onPause, so progress is shown
 * only while this screen is in the foreground.
 */
package com.melvotix.elf_vrdrone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvotix.datamanager.DataManagerService;
import com.melvotix.download.FileDownloader;
import com.melvotix.utils.ActivitySplitAnimationUtil;
import com.melvotix.utils.Paths;
import com.melvotix.utils.Utils;

import java.io.File;

public class AboutElfActivity extends Activity {

	private ProgressBar downloadProgressBar;
	private boolean fileDownloading = false;
	private FileDownloader fileDownloader;
	private TextView versionTextView;
	private DataManagerService dataManagerService;
	
	// msg.what carries the download progress; 100 means the APK is ready to install
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			super.handleMessage(msg);
			// Any code below 100 keeps the bar visible and shows that progress. The handler
			// belongs to the thread that built the activity, so it can touch views here.
			downloadProgressBar.setProgress(msg.what);
			if (msg.what == 100) {
				downloadProgressBar.setVisibility(View.INVISIBLE);

				// cachePath is joined with no separator, so it must already end with one for the
				// APK path to resolve.
				File apkfile = new File(Paths.cachePath
						+ "elf_vrdrone.apk");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file://" + apkfile.toString()),
						"application/vnd.android.package-archive");
				startActivity(intent);
				// Clears the persisted downloaded flag once the installer has been launched.
				appSettings.setNewVersionApkFileDownloaded(false);
			} else {
				downloadProgressBar.setVisibility(View.VISIBLE);
			}
		}
	};

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ACTION_APK_DOWNLAD_PROGRESS")) {
				// The progress extra defaults to 0 when absent and becomes the message code, so a
				// value of 100 starts installation.
				handler.sendEmptyMessage(intent.getIntExtra("progress", 0));
			}

			if (intent.getAction().equals("ACTION_UPDATE_INFORMATION")) {
				String msg = intent.getStringExtra("update_information");
				// A missing text is replaced by a single space before it is shown.
				Utils.showMessage(AboutElfActivity.this, msg != null ? msg
						: " ");
			}

			if (intent.getAction().equals("ACTION_SDCARD_SPACE")) {

			}
		}
	};

	public void versionUpdateOnClick(View v) {

		// dataManagerService stays null until onServiceConnected runs after the bind in onStart,
		// and becomes null again on disconnect; a click in that window does nothing.
		if (dataManagerService != null) {
			if (dataManagerService.isNewVersionApkFileDownloaded()) {
				handler.sendEmptyMessage(100);
			} else {
				// Progress for this download comes back through ACTION_APK_DOWNLAD_PROGRESS
				// broadcasts.
				dataManagerService.startDownloadVersionFile();
			}
		}
	}

	public void aboutOnClick(View v) {
	}

	public void aboutElfOnClick(View v) {
		Intent intent = new Intent(this, AboutUsActivity.class);
		startActivity(intent);
	}

	public void userGuideOnClick(View v) {
		Intent intent = new Intent(this, UserGuideActivity.class);
		startActivity(intent);
	}

	public void shopElfOnClick(View v) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri content_url = Uri
				.parse("http://www.store.example/estore/nano-drone-pre-sale.html");
		intent.setData(content_url);
		startActivity(intent);
	}

	private ApplicationSettings appSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_elf);
		// The shared settings instance, which the handler uses after launching the installer.
		appSettings = ApplicationSettings
				.getSharedApplicationSettings(AboutElfActivity.this);

		downloadProgressBar = (ProgressBar) findViewById(R.id.downloadProgressBar);
		downloadProgressBar.setVisibility(View.INVISIBLE);

		versionTextView = (TextView) findViewById(R.id.versionTextView);
		versionTextView.setText("Version: "
				+ Utils.getVersion(AboutElfActivity.this));

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; broadcasts sent while paused are not received.
		unregisterReceiver(broadcastReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_APK_DOWNLAD_PROGRESS");
		filter.addAction("ACTION_UPDATE_INFORMATION");
		filter.addAction("ACTION_SDCARD_SPACE");
		registerReceiver(broadcastReceiver, filter);

	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(this, DataManagerService.class);
		// Starting the service before binding keeps it running after onStop unbinds it.
		startService(intent);
		bindService(intent, serConn, BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindService(serConn);
	}

	private ServiceConnection serConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			dataManagerService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			DataManagerService.DataManagerBinder myBinder = (DataManagerService.DataManagerBinder) service;
			dataManagerService = myBinder.getService();
		}
	};

	public void menuOnclick(View v) {
		// Both menu buttons close this screen just as the back button would.
		super.onBackPressed();
	}

	public void homeInMenuOnClick(View v) {
		super.onBackPressed();
	}

	public void settingsOnClick(View v) {
		Intent intent = new Intent(this, SettingsActivity.class);
		ActivitySplitAnimationUtil.startActivity(this, intent);
	}
}
