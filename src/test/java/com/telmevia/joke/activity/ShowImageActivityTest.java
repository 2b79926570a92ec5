/*
 * Opens ShowImageActivity the way the joke details do, by clicking a picture there and relaunching
 * the intent that click started. The tests then check still and GIF display, the tap-to-zoom
 * controls, the back button and saving to the SD card. Building the details from
 * JokeDetailsActivityTest.tapRow gives the big picture the same extras a user's taps would.
 * Pictures load asynchronously, so tests poll with waitUntil before reading sizes.
 */
package com.telmevia.joke.activity;

import static com.telmevia.joke.Helpers.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ZoomControls;

import com.telmevia.joke.Helpers;
import com.telmevia.joke.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShowImageActivityTest {

	private ShowImageActivity big;

	@Before
	public void setUp() {
		Helpers.startServer();
	}

	/** Opens the big picture the way the details open it, from the picture of the joke at position. */
	private void open(int position, int pictureId) throws Exception {
		JokeDetailsActivity details = Robolectric.buildActivity(JokeDetailsActivity.class,
				JokeDetailsActivityTest.tapRow(position)).setup().get();
		details.findViewById(pictureId).performClick();
		// Robolectric only records the started intent, so the next activity must be built from it
		// by hand.
		Intent intent = shadowOf(details).getNextStartedActivity();
		big = Robolectric.buildActivity(ShowImageActivity.class, intent).setup().get();
	}

	private ImageView stillPicture() throws Exception {
		// Position 3 is opened through its still picture; the method returns only once the
		// drawable has arrived, so callers can read its size at once.
		open(3, R.id.large_pic);
		final ImageView image = (ImageView) big.findViewById(R.id.bigImage);
		waitUntil(() -> image.getDrawable() != null);
		return image;
	}

	@Test
	public void aStillPictureShowsInBigImage() throws Exception {
		assertEquals(240, stillPicture().getDrawable().getIntrinsicWidth());
		assertEquals(View.GONE, big.findViewById(R.id.bigGifImage).getVisibility());
	}

	@Test
	public void aGifPlaysInBigGifImage() throws Exception {
		open(5, R.id.large_gif_pic);
		final View gif = big.findViewById(R.id.bigGifImage);
		assertEquals(View.VISIBLE, gif.getVisibility());
		waitUntil(() -> gif.getWidth() == 120);
		assertEquals(View.GONE, big.findViewById(R.id.bigImage).getVisibility());
	}

	private void tap() {
		long t = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (160, 300) on the decor view serves as the tap; no ACTION_UP
		// follows.
		big.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 300, 0));
	}

	@Test
	public void aTapShowsTheZoomThatScalesTheOriginalTwoStepsAtMost() throws Exception {
		ImageView image = stillPicture();
		ZoomControls zoom = (ZoomControls) big.findViewById(R.id.zoomControls);
		View zoomOut = zoom.getChildAt(0);
		View zoomIn = zoom.getChildAt(1);
		tap();
		assertEquals(View.VISIBLE, zoom.getVisibility());

		// Each zoom-in step scales by 1.25, so 240 becomes 300 and then 375, after which zoom-in
		// is disabled; zoom-out retraces the steps and is disabled back at 240.
		zoomIn.performClick();
		assertEquals(300, image.getDrawable().getIntrinsicWidth());
		zoomIn.performClick();
		assertEquals(375, image.getDrawable().getIntrinsicWidth());
		assertFalse(zoomIn.isEnabled());
		zoomOut.performClick();
		assertEquals(300, image.getDrawable().getIntrinsicWidth());
		assertTrue(zoomIn.isEnabled());
		zoomOut.performClick();
		assertEquals(240, image.getDrawable().getIntrinsicWidth());
		assertFalse(zoomOut.isEnabled());

		// Idling the main looper for 3 seconds hides the controls again, as INVISIBLE rather than
		// GONE.
		shadowOf(big.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(View.INVISIBLE, zoom.getVisibility());
	}

	@Test
	public void aTapBeforeThePictureHasArrivedOffersNoZoom() throws Exception {
		// No details activity is involved here, and this picture is never served, so no drawable
		// arrives and the tap must leave the zoom controls GONE.
		Intent intent = new Intent().putExtra("largeImage", "http://api.jokeapp.example/files/missing.png");
		big = Robolectric.buildActivity(ShowImageActivity.class, intent).setup().get();
		tap();
		assertEquals(View.GONE, big.findViewById(R.id.zoomControls).getVisibility());
	}

	@Test
	public void backClosesTheBigPicture() throws Exception {
		open(3, R.id.large_pic);
		big.findViewById(R.id.backBtn).performClick();
		assertTrue(big.isFinishing());
	}

	@Test
	public void saveWritesThePictureAsServed() throws Exception {
		open(5, R.id.large_gif_pic);
		// The file goes into a JimuJoke folder under the SD card root and keeps the served name;
		// its bytes must match the served file exactly.
		File saved = new File(new FileUtils().getSDCardRoot() + "JimuJoke" + File.separator + "g1.gif");
		big.findViewById(R.id.saveBtn).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("图片已保存到" + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/g1.gif")), Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void saveWithTheServerGoneSaysItFailed() throws Exception {
		open(3, R.id.large_pic);
		// The server stops only after the picture is shown, so the failure comes from the save's
		// own download.
		Helpers.stopServer();
		try {
			big.findViewById(R.id.saveBtn).performClick();
			waitUntil(() -> "获取数据失败！".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Helpers.startServer();
		}
	}
}
