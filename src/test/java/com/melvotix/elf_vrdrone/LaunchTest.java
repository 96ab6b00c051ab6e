/*
 * Checks start-up paths through the stub Phone. A MainActivity rebuilt by Robolectric must still
 * show the home page. A first launch must go from the welcome screen to the three-page intro and
 * then to the main screen, copy the cached background and sound, and a later launch must skip the
 * intro.
 */
package com.melvotix.elf_vrdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.melvotix.stubs.Phone;
import com.melvotix.utils.Paths;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Before
	public void setUp() {
		Phone.setUp();
	}

	@After
	public void tearDown() {
		Phone.finishAll();
	}

	@Test
	public void theMainScreenRebuiltByTheSystemShowsHome() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// recreate destroys and rebuilds the activity as a configuration change does;
		// controller.get() then returns the new instance.
		controller.recreate();
		Phone.run(300);
		assertNotNull(controller.get().findViewById(R.id.imageViewPlay));
		controller.pause().stop().destroy();
	}

	@Test
	public void firstLaunchShowsWelcomeThenIntroThenMainScreen() {
		Phone.launch(WelcomeActivity.class);
		// After 2100 ms, the welcome screen must have started the intro.
		Phone.run(2100);
		Activity intro = Phone.follow();
		assertTrue(intro instanceof GuidePageActivity);
		ViewPager pager = (ViewPager) intro.findViewById(R.id.viewPager);
		assertEquals(3, pager.getAdapter().getCount());
		// The check-now button is tapped on the last page, index 2.
		pager.setCurrentItem(2);
		Phone.run(100);
		intro.findViewById(R.id.imageViewCheckNow).performClick();
		Activity main = Phone.follow();
		assertTrue(main instanceof MainActivity);
		assertTrue(intro.isDestroyed());
		assertNotNull(main.findViewById(R.id.imageViewPlay));
		assertEquals(View.VISIBLE, main.findViewById(R.id.fragmentBottombar).getVisibility());
		// Start-up copied the packaged background and sounds to the cache.
		assertTrue(new File(Paths.cachePath + "background_home.png").length() > 0);
		assertTrue(new File(Paths.cachePath + "connected.wav").length() > 0);

		// Later launches go straight to the main screen.
		Phone.finishAll();
		// Even with the shared settings dropped, a new launch must go to MainActivity, so the
		// first launch's state must outlive that call.
		ApplicationSettings.deleteSharedApplicationSettings();
		Phone.launch(WelcomeActivity.class);
		Phone.run(2100);
		assertTrue(Phone.follow() instanceof MainActivity);
	}
}
