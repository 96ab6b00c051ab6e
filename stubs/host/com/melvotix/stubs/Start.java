/*
 * The start: runs the app in Robolectric, its host, from its launcher, with the drone, camera and
 * update-server stand-ins, taps through the screens as a user would, prints what each screen
 * shows (texts, toasts, dialogs) and saves a PNG of each under target/screens/.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.melvotix.stubs;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvotix.elf_vrdrone.MainActivity;
import com.melvotix.elf_vrdrone.R;
import com.melvotix.elf_vrdrone.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w780dp-h400dp-land-mdpi")
public class Start {
	private final File screens = new File("target/screens");
	private int shot = 0;
	private String lastToast;

	@Test
	public void run() throws Exception {
		screens.mkdirs();
		Phone.setUp();
		File updates = Files.createTempDirectory("updates").toFile();
		try (CameraDevice camera = new CameraDevice("127.0.0.1"); UpdateServer server = new UpdateServer(updates.toPath())) {
			Drone drone = new Drone("ELF-01");
			Activity screen = Phone.launch(WelcomeActivity.class);
			show("welcome", screen);
			Phone.run(2100);
			screen = Phone.follow();
			ViewPager pager = (ViewPager) screen.findViewById(R.id.viewPager);
			for (int page = 0; page < 3; page++) {
				pager.setCurrentItem(page);
				Phone.run(300);
				show("intro-" + (page + 1), screen);
			}
			screen.findViewById(R.id.imageViewCheckNow).performClick();
			MainActivity main = (MainActivity) Phone.follow();
			System.out.println("drone linked: " + Phone.runUntil(10000, drone::isLinked));
			Phone.run(1500);
			show("main", main);

			main.findViewById(R.id.imageViewPlay).performClick();
			for (int i = 0; i < 20; i++) {
				camera.sendFrame(new byte[] { (byte) (40 + i * 8), (byte) 120, (byte) 200, 0, 0, 0 });
				Phone.run(100);
			}
			show("main-video", main);
			main.findViewById(R.id.imageViewPlay).performClick();
			Phone.run(500);

			main.findViewById(R.id.imageViewMenu).performClick();
			Phone.run(5500);
			show("sliding-menu", main);
			main.menuOnClick(null);

			main.controlOnClick(null);
			show("control", Phone.follow());
			drone.sendBattery(188);
			Phone.run(1000);
			show("control-battery", Phone.follow());
			Phone.follow().onBackPressed();
			Phone.follow();

			main.mediaOnClick(null);
			Phone.run(500);
			show("media", main);
			main.homeOnClick(null);
			Phone.run(500);

			main.settingsOnClick(null);
			show("settings", Phone.follow());
			Phone.follow().onBackPressed();
			Phone.follow();
			main.aboutOnClick(null);
			Activity about = Phone.follow();
			show("about", about);
			main.userGuideOnClick(null);
			show("user-guide", Phone.follow());
			Phone.finishAll();
			drone.powerOff();
		}
		System.out.println("Screens saved in " + screens.getAbsolutePath());
	}

	private void show(String name, Activity activity) throws IOException {
		Phone.run(300);
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + (++shot) + " " + name + " (" + activity.getClass().getSimpleName() + ")");
		List<String> texts = new ArrayList<>();
		collectTexts(root, texts);
		System.out.println("   texts: " + texts);
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast)) {
			System.out.println("   toast: " + toast);
			lastToast = toast;
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("   dialog: " + org.robolectric.Shadows.shadowOf(dialog).getTitle() + " / "
					+ org.robolectric.Shadows.shadowOf(dialog).getMessage());
		}
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File file = new File(screens, String.format("%02d-%s.png", shot, name));
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
