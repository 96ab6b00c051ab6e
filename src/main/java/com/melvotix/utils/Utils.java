package com.melvotix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Helpers shared by the screens: messages, sounds, files, bitmaps, version and the camera's CGI.
 */
public class Utils {
	private static final String TAG = Utils.class.getSimpleName();
	private static Toast customToast;

	/**
	 * Shows a short toast; the one shown before is cancelled, and cancelCustomToast drops it.
	 */
	public static void showMessage(Context context, String msg) {
		cancelCustomToast();
		customToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		customToast.show();
	}

	public static void cancelCustomToast() {
		if (customToast != null) {
			customToast.cancel();
			customToast = null;
		}
	}

	/**
	 * Plays a sound file once; a file that can't be played is logged.
	 */
	public static void playSound(Context context, String path) {
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.prepare();
			player.start();
		} catch (Exception e) {
			Log.w(TAG, "can't play " + path + ": " + e);
			player.release();
		}
	}

	/**
	 * Copies an asset to destPath. The callers pass null as the last argument and nothing reads it.
	 */
	public static void copyToFile(Context context, String assetName, String destPath, Object unused) {
		try {
			InputStream in = context.getAssets().open(assetName);
			OutputStream out = new FileOutputStream(destPath);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			Log.w(TAG, "can't copy " + assetName + ": " + e);
		}
	}

	/**
	 * Decodes the file scaled down to at most 800 pixels a side; null when it can't be read.
	 */
	public static Bitmap getSmallBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / sample > 800 || options.outHeight / sample > 800) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * A left sliding menu holding menuView, attached to the activity's content. The callers pass
	 * null as the last argument and nothing reads it.
	 */
	public static SlidingMenu getSlidingMenu(Activity activity, View menuView, Object unused) {
		SlidingMenu slidingMenu = new SlidingMenu(activity);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setBehindOffset(activity.getResources().getDisplayMetrics().widthPixels / 3);
		slidingMenu.setMenu(menuView);
		slidingMenu.attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);
		return slidingMenu;
	}

	public static boolean isZh(Context context) {
		return context.getResources().getConfiguration().locale.getLanguage().equals("zh");
	}

	public static String getVersion(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? "0.0" : info.versionName;
	}

	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static boolean isDigital(byte b) {
		return b >= '0' && b <= '9';
	}

	public static float constrain(float value, float min, float max) {
		return value < min ? min : (value > max ? max : value);
	}

	public static void saveBitmapToJpeg(Bitmap bitmap, String path) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			Log.w(TAG, "can't save " + path + ": " + e);
		}
	}

	/**
	 * HTTP GET with short timeouts, since the camera is polled; the body, or null when the camera
	 * does not answer.
	 */
	public static String sendCgiCommand(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(2000);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				body.write(buf, 0, len);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
