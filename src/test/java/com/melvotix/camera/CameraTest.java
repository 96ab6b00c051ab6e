package com.melvotix.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvotix.elf_vrdrone.ApplicationSettings;
import com.melvotix.elf_vrdrone.ControlActivity;
import com.melvotix.elf_vrdrone.MainActivity;
import com.melvotix.elf_vrdrone.R;
import com.melvotix.stubs.CameraDevice;
import com.melvotix.stubs.Phone;
import com.melvotix.utils.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * Native graphics make bitmap pixels real, so the getPixel checks see the colours actually decoded
 * and drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
	private CameraDevice camera;
	private MainActivity main;

	@Before
	public void setUp() throws IOException {
		Phone.setUp();
		// Camera's state is static, so it is stopped and its flag cleared before a fresh stub
		// opens.
		Camera.stop();
		Camera.videoStatusChanging = false;
		camera = new CameraDevice("127.0.0.1");
	}

	@After
	public void tearDown() throws IOException {
		Camera.stop();
		camera.close();
		Phone.finishAll();
	}

	private ImageView view(int id) {
		return (ImageView) main.findViewById(id);
	}

	/**
	 * Returns only once the stub is streaming and the play button shows the pause drawable; the
	 * 300 ms lets the home screen settle before the click.
	 */
	private void openHomeWithVideo() {
		main = Phone.launch(MainActivity.class);
		Phone.runUntil(3000, () -> main.findViewById(R.id.imageViewPlay) != null);
		Phone.run(300);
		// Video mode is switched on directly in the settings rather than through the settings
		// screen.
		ApplicationSettings.getSharedApplicationSettings(main).setVideoMode(true);
		view(R.id.imageViewPlay).performClick();
		assertTrue(Phone.runUntil(5000, () -> camera.streaming()));
		assertTrue(Phone.runUntil(3000, () -> shadowOf(view(R.id.imageViewPlay).getDrawable()).getCreatedFromResId() == R.drawable.btn_style_pause));
	}

	private void frame(int r, int g, int b) {
		// The first three bytes are what the assertions expect as pixel (0,0)'s red, green and
		// blue.
		camera.sendFrame(new byte[] { (byte) r, (byte) g, (byte) b, 1, 2, 3 });
	}

	@Test
	public void slidingMenuShowsTheCameraFreeSpace() {
		main = Phone.launch(MainActivity.class);
		TextView space = (TextView) main.getWindow().getDecorView().findViewById(R.id.textViewSdcard);
		// The polling allows up to 7 s; 1024 MB is expected from a stub left as created.
		assertTrue(Phone.runUntil(7000, () -> space.getText().toString().endsWith("1024 MB")));
	}

	@Test
	public void playShowsFramesAndTheCameraGoingAwayStopsIt() throws Exception {
		openHomeWithVideo();
		frame(10, 20, 30);
		assertTrue(Phone.runUntil(3000, () -> Camera.sharedBitmap.getPixel(0, 0) == Color.rgb(10, 20, 30)));
		// Reflection reads Camera's private static onDisplayListeners to check that the video
		// display view registered under its hashCode.
		Field listeners = Camera.class.getDeclaredField("onDisplayListeners");
		listeners.setAccessible(true);
		assertTrue(((Map<?, ?>) listeners.get(null)).containsKey(main.findViewById(R.id.videoDisplayer).hashCode()));
		// Closing the stub takes the camera away; the play button must fall back to the play
		// drawable and isStarted must turn false.
		camera.close();
		assertTrue(Phone.runUntil(3000, () -> shadowOf(view(R.id.imageViewPlay).getDrawable()).getCreatedFromResId() == R.drawable.btn_style_play));
		assertFalse(Camera.isStarted);
	}

	@Test
	public void takePhotoSavesTheFrameAndAsksTheCameraForOne() {
		main = Phone.launch(MainActivity.class);
		// Without a streaming camera, the photo button only warns.
		view(R.id.imageViewTakePhoto).performClick();
		assertEquals("Please connect the camera", ShadowToast.getTextOfLatestToast());
		// Finishing every activity lets openHomeWithVideo launch a fresh MainActivity.
		Phone.finishAll();
		openHomeWithVideo();
		frame(200, 100, 50);
		Phone.runUntil(3000, () -> Camera.sharedBitmap.getPixel(0, 0) == Color.rgb(200, 100, 50));
		view(R.id.imageViewTakePhoto).performClick();
		// A further frame follows the click before the camera's snapshot count is awaited.
		frame(200, 100, 50);
		assertTrue(Phone.runUntil(3000, () -> camera.snapshots.get() == 1));
		File[] photos = new File(Paths.picturePath).listFiles();
		assertEquals(1, photos.length);
		Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
		assertEquals(200, Color.red(photo.getPixel(5, 5)), 3);
	}

	@Test
	public void recordWritesAVideoAndTogglesTheCameraRecording() {
		openHomeWithVideo();
		view(R.id.imageViewRecord).performClick();
		// The record drawable changes at once on click, while the card recording and the REC label
		// follow later, hence the waits.
		assertEquals(R.drawable.btn_homepage_record_started, shadowOf(view(R.id.imageViewRecord).getDrawable()).getCreatedFromResId());
		assertTrue(Phone.runUntil(2000, () -> camera.sdRecording));
		assertTrue(Phone.runUntil(2000, () -> main.findViewById(R.id.textViewRec).getVisibility() == View.VISIBLE));
		frame(1, 2, 3);
		frame(4, 5, 6);
		// The 500 ms lets both frames be written before recording stops.
		Phone.run(500);
		view(R.id.imageViewRecord).performClick();
		assertTrue(Phone.runUntil(2000, () -> !camera.sdRecording));
		// A short wait before the label check, which is made once rather than polled.
		Phone.run(100);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.textViewRec).getVisibility());
		File[] videos = new File(Paths.videoPath).listFiles();
		assertEquals(1, videos.length);
		assertTrue(videos[0].getName().endsWith(".mp4"));
		// getVideoThumbnail fills a bitmap the caller supplies and is expected to return 0, with
		// the first recorded frame, 1, 2, 3, at pixel (0,0).
		Bitmap thumbnail = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		assertEquals(0, Camera.getVideoThumbnail(videos[0].getPath(), thumbnail));
		assertEquals(Color.rgb(1, 2, 3), thumbnail.getPixel(0, 0));
	}

	@Test
	public void enteringTheControlScreenStopsVideoAndCameraRecording() {
		openHomeWithVideo();
		view(R.id.imageViewRecord).performClick();
		assertTrue(Phone.runUntil(2000, () -> camera.sdRecording));
		main.controlOnClick(null);
		// Opening control must stop both the app's video and the camera's card recording.
		assertTrue(Phone.runUntil(3000, () -> !Camera.isStarted && !camera.sdRecording));
	}

	@Test
	public void recordingOnTheControlScreenStopsBlinkingWhenItCloses() {
		main = Phone.launch(MainActivity.class);
		Phone.run(300);
		// On the control screen, the mode button is expected to start the video.
		main.controlOnClick(null);
		ControlActivity control = (ControlActivity) Phone.follow();
		control.findViewById(R.id.imageViewControlMode).performClick();
		assertTrue(Phone.runUntil(5000, () -> Camera.isStarted));
		control.recordOnclick(control.findViewById(R.id.imageViewControlRecord));
		View rec = control.findViewById(R.id.textViewRec);
		assertTrue(Phone.runUntil(2000, () -> rec.getVisibility() == View.VISIBLE));
		control.onBackPressed();
		Phone.follow();
		// runUntil must fail: the label has to stay hidden for the whole 1.5 s, which shows
		// blinking stopped rather than caught between blinks.
		assertFalse(Phone.runUntil(1500, () -> rec.getVisibility() == View.VISIBLE));
	}

	@Test
	public void homeAfterTheControlScreenFollowsTheCameraAgain() {
		openHomeWithVideo();
		view(R.id.imageViewRecord).performClick();
		main.controlOnClick(null);
		// Back from control returns to the same MainActivity; its record button must show stopped,
		// since entering control ended the recording.
		Phone.follow().onBackPressed();
		assertEquals(main, Phone.follow());
		assertEquals(R.drawable.btn_homepage_record_stoped, shadowOf(view(R.id.imageViewRecord).getDrawable()).getCreatedFromResId());
		view(R.id.imageViewPlay).performClick();
		assertTrue(Phone.runUntil(3000, () -> shadowOf(view(R.id.imageViewPlay).getDrawable()).getCreatedFromResId() == R.drawable.btn_style_pause));
		frame(40, 50, 60);
		assertTrue(Phone.runUntil(3000, () -> Camera.sharedBitmap.getPixel(0, 0) == Color.rgb(40, 50, 60)));
		view(R.id.imageViewPlay).performClick();
		assertTrue(Phone.runUntil(3000, () -> shadowOf(view(R.id.imageViewPlay).getDrawable()).getCreatedFromResId() == R.drawable.btn_style_play));
	}

	@Test
	public void aVideoInTheMediaPageGetsItsThumbnail() throws IOException {
		main = Phone.launch(MainActivity.class);
		// The file name ends in .mp4 so the video tab lists it; the assertion expects bytes 9, 99,
		// 199 as pixel (0,0) of its thumbnail.
		try (FileOutputStream out = new FileOutputStream(Paths.videoPath + "flight.mp4")) {
			out.write(new byte[] { 4, 0, 0, 0, 0, 9, 99, (byte) 199 });
		}
		main.mediaOnClick(null);
		Phone.run(300);
		// The thumbnail arrives later, so the view is polled until its drawable is a
		// BitmapDrawable.
		main.findViewById(R.id.buttonVideo).performClick();
		assertTrue(Phone.runUntil(3000, () -> view(R.id.leftImageView) != null
				&& view(R.id.leftImageView).getDrawable() instanceof BitmapDrawable));
		Bitmap shown = ((BitmapDrawable) view(R.id.leftImageView).getDrawable()).getBitmap();
		assertEquals(Color.rgb(9, 99, 199), shown.getPixel(0, 0));
	}
}
