/*
 * Taps each screen's controls through the stub Phone and checks drawables, text colours, toasts,
 * dialogs and started intents. Drawables are compared by the resource id Robolectric records when
 * they are created: drawableOf for an ImageView's image, backgroundOf for a view's background.
 * Some tests switch to the zh-rCN qualifiers for the Chinese pages. Others write files with set
 * modification times under the Paths folders to fill the media list, or relaunch an activity to
 * see what it kept.
 */
package com.melvotix.elf_vrdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.melvotix.adapter.MediaListAdapter;
import com.melvotix.stubs.Phone;
import com.melvotix.utils.Paths;
import com.melvotix.view.CustomSlidingDrawer;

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

/** Each screen's own controls, tapped as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void setUp() {
		Phone.setUp();
	}

	@After
	public void tearDown() {
		Phone.finishAll();
	}

	private static int drawableOf(Activity activity, int id) {
		// Throws ClassCastException if the view with that id is not an ImageView.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static int backgroundOf(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void introDotsFollowThePagesAndAChinesePhoneGetsChinesePages() {
		GuidePageActivity intro = Phone.launch(GuidePageActivity.class);
		ViewPager pager = (ViewPager) intro.findViewById(R.id.viewPager);
		pager.setCurrentItem(1);
		// The dot for the current page turns white and the others gray; page index 1 lights the
		// second dot.
		assertEquals(R.drawable.guide_page_point_white, drawableOf(intro, R.id.imageViewPosition2));
		assertEquals(R.drawable.guide_page_point_gray, drawableOf(intro, R.id.imageViewPosition1));
		pager.setCurrentItem(2);
		Phone.run(100);
		assertEquals(R.drawable.guide_page_point_white, drawableOf(intro, R.id.imageViewPosition3));
		assertEquals(R.drawable.btn_check_now_en, drawableOf(intro, R.id.imageViewCheckNow));
		Phone.finishAll();

		// The qualifiers apply to later launches; the relaunched intro must show the Chinese first
		// page and check-now button.
		RuntimeEnvironment.setQualifiers("zh-rCN");
		intro = Phone.launch(GuidePageActivity.class);
		pager = (ViewPager) intro.findViewById(R.id.viewPager);
		assertEquals(R.drawable.guide_page_zh_1, backgroundOf(pager.getChildAt(0)));
		pager.setCurrentItem(2);
		Phone.run(100);
		assertEquals(R.drawable.btn_check_now_zh, drawableOf(intro, R.id.imageViewCheckNow));
	}

	@Test
	public void wifiPromptEnablesWifiOrLeavesIt() {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// With Wi-Fi off, launching MainActivity must raise the "Enable Wi-Fi" prompt. Its
		// negative button leaves Wi-Fi off, and after a relaunch the positive button turns it on.
		wifi.setWifiEnabled(false);
		Phone.launch(MainActivity.class);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Enable Wi-Fi", shadowOf(prompt).getTitle());
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Phone.run(50);
		assertFalse(wifi.isWifiEnabled());
		Phone.finishAll();
		Phone.launch(MainActivity.class);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.run(50);
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void slidingMenuOpensAndItsItemsOpenTheirScreens() {
		MainActivity main = Phone.launch(MainActivity.class);
		// The cast requires the menu to be the first child of the content frame, wrapping the
		// activity layout.
		SlidingMenu menu = (SlidingMenu) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		// Each menu tap toggles the menu open or shut; the home item then closes it.
		main.findViewById(R.id.imageViewMenu).performClick();
		assertTrue(menu.isMenuShowing());
		main.findViewById(R.id.imageViewMenu).performClick();
		assertFalse(menu.isMenuShowing());
		main.findViewById(R.id.imageViewMenu).performClick();
		main.homeInMenuOnClick(null);
		assertFalse(menu.isMenuShowing());
		main.shopElfOnClick(null);
		// getNextStartedActivity takes each started intent off the queue in turn, so each check
		// reads the one just started; the shop opens an http address with ACTION_VIEW.
		Intent shop = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertEquals("http", shop.getData().getScheme());
		main.settingsOnClick(null);
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.aboutOnClick(null);
		assertEquals(AboutElfActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.userGuideOnClick(null);
		assertEquals(UserGuideActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tabsSwitchPagesWithTheSelectedColours() {
		MainActivity main = Phone.launch(MainActivity.class);
		// The wait for dataManagerService is not asserted; the tab switch follows either way.
		Phone.runUntil(3000, () -> main.dataManagerService != null);
		main.mediaOnClick(null);
		Phone.run(100);
		// The selected tab's label turns 0xff38c2bc, and the other turns 0xff686868.
		assertEquals(0xff38c2bc, ((TextView) main.findViewById(R.id.textViewMedia)).getCurrentTextColor());
		assertEquals(0xff686868, ((TextView) main.findViewById(R.id.textViewHome)).getCurrentTextColor());
		assertEquals(R.drawable.media_selected, drawableOf(main, R.id.imageViewMedia));
		main.homeOnClick(null);
		Phone.run(100);
		assertEquals(0xff38c2bc, ((TextView) main.findViewById(R.id.textViewHome)).getCurrentTextColor());
		assertTrue(main.findViewById(R.id.imageViewPlay) != null);
		main.controlOnClick(null);
		assertTrue(Phone.follow() instanceof ControlActivity);
	}

	@Test
	public void backTwiceWithinASecondExits() {
		MainActivity main = Phone.launch(MainActivity.class);
		main.onBackPressed();
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		// Thread.sleep lets 1200 ms of real time pass, more than the one-second window, so the
		// next press only starts a new window; the third press, made at once, exits.
		sleep(1200);
		main.onBackPressed();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Catching InterruptedException clears the thread's interrupt flag, so it is set again
			// here.
			Thread.currentThread().interrupt();
		}
	}

	private static void touchFile(String path, long modified) throws IOException {
		File file = new File(path);
		// createNewFile leaves an existing file as it is; setLastModified then sets its time
		// either way.
		file.createNewFile();
		file.setLastModified(modified);
	}

	@Test
	public void mediaPageListsOpensSharesAndDeletes() throws IOException {
		MainActivity main = Phone.launch(MainActivity.class);
		Phone.runUntil(3000, () -> main.dataManagerService != null);
		// Three pictures are written, timed 1,000,000, 3,000,000 and 2,000,000 ms, and one video.
		// With two files to a row, the list has two rows, newest first: row 0 shows "new" then
		// "mid". The upper-case .JPG counts, and the names show without extension.
		touchFile(Paths.picturePath + "old.jpg", 1000000);
		touchFile(Paths.picturePath + "new.jpg", 3000000);
		touchFile(Paths.picturePath + "mid.JPG", 2000000);
		touchFile(Paths.videoPath + "clip.mp4", 1000000);
		main.mediaOnClick(null);
		Phone.run(200);
		ListView list = (ListView) main.findViewById(R.id.listViewMedias);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("new", ((TextView) main.findViewById(R.id.textViewLeftFilename)).getText().toString());
		assertEquals("mid", ((TextView) main.findViewById(R.id.textViewRightFilename)).getText().toString());

		CustomSlidingDrawer drawer = main.getCustomSlidingDrawer();
		main.findViewById(R.id.leftImageView).performClick();
		Phone.run(500);
		// The drawer may still be moving after 500 ms, so either state passes.
		assertTrue(drawer.isOpened() || drawer.isMoving());
		assertEquals(View.VISIBLE, main.findViewById(R.id.leftSelectedImageView).getVisibility());
		main.findViewById(R.id.btn_open).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("image/*", open.getType());

		main.findViewById(R.id.leftImageView).performClick();
		main.findViewById(R.id.btn_share).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());

		main.findViewById(R.id.leftImageView).performClick();
		// With a file selected, back closes the drawer and clears the selection instead of
		// finishing the activity.
		main.onBackPressed();
		assertFalse(main.isFinishing());
		assertFalse(drawer.isOpened());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.leftSelectedImageView).getVisibility());

		main.findViewById(R.id.leftImageView).performClick();
		main.findViewById(R.id.btn_delete).performClick();
		// Confirming the dialog deletes new.jpg, so "mid" moves to the left of the first row.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.run(200);
		assertFalse(new File(Paths.picturePath + "new.jpg").exists());
		assertEquals("mid", ((TextView) main.findViewById(R.id.textViewLeftFilename)).getText().toString());

		// The video button shows the video folder's "clip" and turns its own text 0xFFFAFAFA.
		main.findViewById(R.id.buttonVideo).performClick();
		Phone.run(200);
		assertEquals("clip", ((TextView) main.findViewById(R.id.textViewLeftFilename)).getText().toString());
		assertEquals(0xFFFAFAFA, ((TextView) main.findViewById(R.id.buttonVideo)).getCurrentTextColor());
		// With every picture gone from disk, switching back to photos must give an empty list.
		new File(Paths.picturePath + "old.jpg").delete();
		new File(Paths.picturePath + "mid.JPG").delete();
		main.findViewById(R.id.buttonPhoto).performClick();
		Phone.run(200);
		assertEquals(0, ((ListView) main.findViewById(R.id.listViewMedias)).getAdapter().getCount());
	}

	@Test
	public void aListOfAnyOtherTypeShowsPictures() throws IOException {
		MainActivity main = Phone.launch(MainActivity.class);
		touchFile(Paths.picturePath + "photo.jpg", 1000000);
		// A MediaListAdapter built with type 2 still lists the picture folder, as this row shows.
		View row = new MediaListAdapter(main, 2).getView(0, null, new ListView(main));
		assertEquals("photo", ((TextView) row.findViewById(R.id.textViewLeftFilename)).getText().toString());
	}

	@Test
	public void settingsTogglesAndBarsAreKept() {
		SettingsActivity settings = Phone.launch(SettingsActivity.class);
		// Six toggles; each click must change that toggle's image from what it showed before.
		int[] toggles = { R.id.isSelfieModeImageView, R.id.throttleIsRightImageView, R.id.hdModeImageView,
				R.id.compassModeImageView, R.id.videoModeImageView, R.id.throttleReturnToCenterModeImageView };
		int[] before = new int[toggles.length];
		for (int i = 0; i < toggles.length; i++) {
			before[i] = drawableOf(settings, toggles[i]);
			settings.findViewById(toggles[i]).performClick();
			assertTrue(before[i] != drawableOf(settings, toggles[i]));
		}
		((SeekBar) settings.findViewById(R.id.rollPitchValueSeekBar)).setProgress(80);
		((SeekBar) settings.findViewById(R.id.yawValueSeekBar)).setProgress(30);
		assertEquals("80", ((TextView) settings.findViewById(R.id.rollPitchValueTextView)).getText().toString());
		settings.shopElfOnClick(null);
		assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
		// menuOnclick finishes the settings screen.
		settings.menuOnclick(null);
		assertTrue(settings.isFinishing());
		Phone.finishAll();

		settings = Phone.launch(SettingsActivity.class);
		// The relaunched screen must show every toggle still changed and the bars still at 80 and
		// 30.
		for (int i = 0; i < toggles.length; i++) {
			assertTrue(before[i] != drawableOf(settings, toggles[i]));
		}
		assertEquals(80, ((SeekBar) settings.findViewById(R.id.rollPitchValueSeekBar)).getProgress());
		assertEquals("30", ((TextView) settings.findViewById(R.id.yawValueTextView)).getText().toString());
	}

	@Test
	public void aboutShowsTheVersionAndOpensItsScreens() {
		AboutElfActivity about = Phone.launch(AboutElfActivity.class);
		assertEquals("Version: 1.0.5", ((TextView) about.findViewById(R.id.versionTextView)).getText().toString());
		// Each button starts the named screen; for the shop, it starts an ACTION_VIEW intent.
		about.aboutElfOnClick(null);
		assertEquals(AboutUsActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
		about.userGuideOnClick(null);
		assertEquals(UserGuideActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
		about.settingsOnClick(null);
		assertEquals(SettingsActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
		about.shopElfOnClick(null);
		assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());
	}

	@Test
	public void userGuideHasTwoPagesInThePhoneLanguage() {
		UserGuideActivity guide = Phone.launch(UserGuideActivity.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewPager);
		// The guide has two pages, so the third dot is GONE. English shows user_guide_en_pic1
		// first, and zh-rCN shows user_guide_ch_pic1.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(View.GONE, guide.findViewById(R.id.imageViewPosition3).getVisibility());
		assertEquals(R.drawable.user_guide_en_pic1, backgroundOf(pager.getChildAt(0)));
		pager.setCurrentItem(1);
		assertEquals(R.drawable.guide_page_point_white, drawableOf(guide, R.id.imageViewPosition2));
		Phone.finishAll();
		RuntimeEnvironment.setQualifiers("zh-rCN");
		guide = Phone.launch(UserGuideActivity.class);
		pager = (ViewPager) guide.findViewById(R.id.viewPager);
		assertEquals(R.drawable.user_guide_ch_pic1, backgroundOf(pager.getChildAt(0)));
	}
}
