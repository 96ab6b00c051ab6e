/*
 * Tests the app's update check against a local UpdateServer that serves a temp directory holding a
 * 100000-byte APK and a version.txt. Each test writes the version file, launches MainActivity
 * through Phone, and drives the main looper until a dialog, toast or started activity appears. The
 * dialog's message must show only the change section for the current locale. A header ending in
 * "F" makes cancelling the dialog finish the app. The last test calls checkVersion directly on a
 * cached version file.
 */
package com.melvotix.elf_vrdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.melvotix.stubs.Phone;
import com.melvotix.stubs.UpdateServer;
import com.melvotix.utils.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * MIME type the install intent must carry; two tests compare against it.
	 */
	private static final String APK = "application/vnd.android.package-archive";
	private Path root;
	private UpdateServer server;
	private MainActivity main;

	@Before
	public void setUp() throws IOException {
		Phone.setUp();
		root = Files.createTempDirectory("updates");
		Files.createDirectories(root.resolve("download/android"));
		// Zero bytes of a known size, so the downloaded copy can be checked by length alone.
		Files.write(root.resolve("download/android/drone.apk"), new byte[100000]);
		server = new UpdateServer(root);
	}

	@After
	public void tearDown() throws IOException {
		server.close();
		Phone.finishAll();
	}

	private void serveVersion(String header) throws IOException {
		// The header is the first line, followed by a Chinese and an English change section;
		// GB2312 encoding keeps the Chinese text as bytes the app must decode.
		String text = header + "\nChinese\n修复了一些问题\nEnglish\nFixed some bugs\n";
		Files.write(root.resolve("download/android/version.txt"), text.getBytes(Charset.forName("GB2312")));
	}

	private AlertDialog openMainForDialog() {
		// Cleared first because the cancel test opens the dialog twice, and the earlier dialog
		// would otherwise satisfy the wait at once.
		ShadowAlertDialog.reset();
		main = Phone.launch(MainActivity.class);
		// Waits for both the dialog and the bound service; after 3000 ms it returns whatever
		// dialog exists, possibly null.
		Phone.runUntil(3000, () -> ShadowAlertDialog.getLatestAlertDialog() != null && main.dataManagerService != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newerVersionShowsTheChangesAndInstallDownloadsThenInstalls() throws IOException {
		serveVersion("106");
		AlertDialog dialog = openMainForDialog();
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message.contains("Fixed some bugs"));
		assertFalse(message.contains("修复"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Gives the main looper time to show the toast that the click posts.
		Phone.run(50);
		assertEquals("Downloading…", ShadowToast.getTextOfLatestToast());
		// The download and install run off the main thread, so this polls for up to 5000 ms.
		assertTrue(Phone.runUntil(5000, () -> shadowOf(main).peekNextStartedActivity() != null));
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(APK, install.getType());
		assertEquals(100000, new File(Paths.cachePath + "elf_vrdrone.apk").length());
		boolean progress100 = false;
		for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// The |= keeps the flag true once any progress broadcast has reported 100.
			progress100 |= "ACTION_APK_DOWNLAD_PROGRESS".equals(broadcast.getAction()) && broadcast.getIntExtra("progress", 0) == 100;
		}
		assertTrue(progress100);
	}

	@Test
	public void chinesePhoneShowsTheChineseChanges() throws IOException {
		RuntimeEnvironment.setQualifiers("zh-rCN");
		serveVersion("106");
		String message = shadowOf(openMainForDialog()).getMessage().toString();
		assertTrue(message.contains("修复了一些问题"));
		assertFalse(message.contains("Fixed some bugs"));
	}

	@Test
	public void cancelClosesTheAppOnlyForAForcedUpdate() throws IOException {
		serveVersion("106");
		openMainForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Phone.run(50);
		assertFalse(main.isFinishing());
		Phone.finishAll();
		// The second launch must fetch "106F" from the server; versionFileRules shows that a
		// cached "106" makes checkVersion return false.
		new File(Paths.cachePath + "version.txt").delete();
		serveVersion("106F");
		openMainForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Phone.run(50);
		assertTrue(main.isFinishing());
	}

	@Test
	public void sameVersionIsLatestOnTheAboutScreen() throws IOException {
		serveVersion("105");
		main = Phone.launch(MainActivity.class);
		Phone.run(1000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The click only starts About; follow() launches it and returns it as the front activity.
		main.aboutOnClick(null);
		AboutElfActivity about = (AboutElfActivity) Phone.follow();
		about.versionUpdateOnClick(null);
		assertTrue(Phone.runUntil(3000, () -> "This is the latest version".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void aDownloadedApkGoesStraightToInstallFromAbout() {
		main = Phone.launch(MainActivity.class);
		// Set before About opens, so its update button skips the download and goes straight to the
		// install intent.
		ApplicationSettings.getSharedApplicationSettings(main).setNewVersionApkFileDownloaded(true);
		main.aboutOnClick(null);
		AboutElfActivity about = (AboutElfActivity) Phone.follow();
		Phone.run(200);
		about.versionUpdateOnClick(null);
		Phone.run(100);
		assertEquals(APK, shadowOf(about).getNextStartedActivity().getType());
	}

	@Test
	public void withoutAServerNoDialogShows() throws IOException {
		// Closed before launch, so the version check has no server to reach during the 1500 ms
		// wait.
		server.close();
		main = Phone.launch(MainActivity.class);
		Phone.run(1500);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void versionFileRules() throws IOException {
		main = Phone.launch(MainActivity.class);
		Phone.runUntil(3000, () -> main.dataManagerService != null);
		File file = new File(Paths.cachePath + "version.txt");
		// Arrays matched by index; only "106" returns false here. Each case's contents serve as
		// the assertion message, so a failure names its own case.
		String[] contents = { "1a6", "10", "105", "106" };
		boolean[] fetchAgain = { true, true, true, false };
		for (int i = 0; i < contents.length; i++) {
			Files.write(file.toPath(), contents[i].getBytes());
			assertEquals(contents[i], fetchAgain[i], main.dataManagerService.checkVersion());
		}
	}
}
