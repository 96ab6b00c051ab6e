/*
 * The host's part, in place of a phone: puts Robolectric's phone in the state a phone has
 * (external storage mounted, Bluetooth on with BLE, Wi-Fi on, accelerometer and orientation
 * sensors, sounds that play, surfaces for SurfaceViews), runs the main looper while the app's own threads work, and follows
 * the activities the app starts. Used by the start and by the tests.
 */
package com.melvotix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.melvotix.camera.Camera;
import com.melvotix.elf_vrdrone.ApplicationSettings;
import com.melvotix.utils.Paths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Phone {
	private static final java.util.Set<SurfaceHolder> surfaces = new java.util.HashSet<>();
	private static final List<DataSource> played = Collections.synchronizedList(new ArrayList<DataSource>());
	private static final List<ActivityController<? extends Activity>> running = new ArrayList<>();
	private static final java.util.Set<ActivityController<? extends Activity>> stopped = new java.util.HashSet<>();
	private static final java.util.Map<ActivityController<? extends Activity>, Intent> forResult = new java.util.HashMap<>();

	/** Gives Robolectric's phone what a phone has; the camera is looked for on this machine. */
	public static Application setUp() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		played.clear();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(200, 0);
		});
		running.clear();
		stopped.clear();
		forResult.clear();
		surfaces.clear();
		// The app keeps these in statics, which outlive one Robolectric application.
		ApplicationSettings.deleteSharedApplicationSettings();
		Paths.cachePath = null;
		Camera.cameraAddress = "127.0.0.1";
		return app;
	}

	public static boolean played(String path) {
		return played.contains(DataSource.toDataSource(path));
	}

	/**
	 * Gives each SurfaceView of the window its surface, as Android does once a window shows it,
	 * or takes it away, as Android does when the activity stops; Robolectric's holder does
	 * neither by itself.
	 */
	private static void surfaces(View view, boolean shown) {
		if (view instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
			if (shown ? surfaces.add(holder) : surfaces.remove(holder)) {
				for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
					if (shown) {
						callback.surfaceCreated(holder);
						callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
					} else {
						callback.surfaceDestroyed(holder);
					}
				}
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				surfaces(((ViewGroup) view).getChildAt(i), shown);
			}
		}
	}

	private static void surfaces(ActivityController<? extends Activity> controller, boolean shown) {
		surfaces(controller.get().getWindow().getDecorView(), shown);
	}

	/** Lets the app run for ms: the main looper's clock goes on as real time passes. */
	public static void run(long ms) {
		for (long t = 0; t < ms; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs until the condition holds, or gives up after ms. */
	public static boolean runUntil(long ms, java.util.function.BooleanSupplier condition) {
		for (long t = 0; t < ms; t += 50) {
			if (condition.getAsBoolean()) {
				return true;
			}
			run(50);
		}
		return condition.getAsBoolean();
	}

	public static <T extends Activity> T launch(Class<T> activity) {
		return launch(activity, new Intent(RuntimeEnvironment.getApplication(), activity));
	}

	public static <T extends Activity> T launch(Class<T> activity, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
		running.add(controller);
		shadowOf(Looper.getMainLooper()).idle();
		surfaces(controller, true);
		return controller.get();
	}

	/**
	 * Ends the activities that finished, handing a result back to the activity that asked for it,
	 * and starts the app's own activities that were asked for; returns the activity in front, or
	 * null when none is left.
	 */
	@SuppressWarnings("unchecked")
	public static Activity follow() {
		Application app = RuntimeEnvironment.getApplication();
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
				try {
					Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
					if (!running.isEmpty() && !stopped.contains(top())) {
						stop(top());
						stopped.add(top());
					}
					ShadowActivity.IntentForResult request = running.isEmpty() ? null : shadowOf(top().get()).peekNextStartedActivityForResult();
					launch(cls, next);
					if (request != null && request.intent == next && request.requestCode >= 0) {
						forResult.put(top(), next);
					}
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		for (int i = running.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = running.get(i);
			if (controller.get().isFinishing()) {
				boolean wasTop = controller == top();
				running.remove(i);
				if (!stopped.remove(controller)) {
					stop(controller);
				}
				controller.destroy();
				Intent request = forResult.remove(controller);
				if (wasTop && !running.isEmpty() && stopped.remove(top())) {
					top().restart();
					if (request != null) {
						shadowOf(top().get()).receiveResult(request, shadowOf(controller.get()).getResultCode(),
								shadowOf(controller.get()).getResultIntent());
					}
					top().resume();
					surfaces(top(), true);
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return running.isEmpty() ? null : top().get();
	}

	/** Pauses and stops the activity; its window no longer shows, so its surfaces go. */
	private static void stop(ActivityController<? extends Activity> controller) {
		controller.pause().stop();
		surfaces(controller, false);
	}

	private static ActivityController<? extends Activity> top() {
		return running.get(running.size() - 1);
	}

	/** Ends every activity still running, newest first. */
	public static void finishAll() {
		for (int i = running.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = running.get(i);
			if (stopped.contains(controller)) {
				controller.destroy();
			} else if (!controller.get().isDestroyed()) {
				stop(controller);
				controller.destroy();
			}
		}
		running.clear();
		stopped.clear();
		forResult.clear();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
