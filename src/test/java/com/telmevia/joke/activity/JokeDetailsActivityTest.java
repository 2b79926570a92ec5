/*
 * Tests JokeDetailsActivity by opening it with the intent that JokeListActivity starts when a row
 * is tapped, so the details get the list's own Weibo extra from the stub API. Each test starts the
 * stub server and opens a row by position, then checks views, started intents or, for the GIF,
 * drawn pixels.
 */
package com.telmevia.joke.activity;

import static com.telmevia.joke.Helpers.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telmevia.joke.Helpers;
import com.telmevia.joke.model.Weibo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class JokeDetailsActivityTest {

	private JokeDetailsActivity details;

	@Before
	public void setUp() {
		Helpers.startServer();
	}

	/** Taps the list's row and opens the details that the tap asks for. */
	static Intent tapRow(int position) throws Exception {
		JokeListActivity list = Robolectric.buildActivity(JokeListActivity.class).setup().get();
		final ListView listView = (ListView) list.findViewById(R.id.weiboList);
		// Rows exist only after the first page arrives, so the tap waits for the adapter.
		waitUntil(() -> listView.getAdapter() != null);
		// Position 0 is the pull header, so position 1 is the first joke; a null view still
		// reaches the item click listener with the position and id.
		listView.performItemClick(null, position, position);
		return shadowOf(list).getNextStartedActivity();
	}

	private void open(int position) throws Exception {
		details = Robolectric.buildActivity(JokeDetailsActivity.class, tapRow(position)).setup().get();
	}

	private int visibility(int id) {
		return details.findViewById(id).getVisibility();
	}

	@Test
	public void aRowTapShowsItsJokeWithAvatarAndPicture() throws Exception {
		open(3);
		assertEquals("每日一冷", ((TextView) details.findViewById(R.id.screen_name)).getText().toString());
		assertTrue(((TextView) details.findViewById(R.id.text)).getText().toString().startsWith("【3】"));
		final ImageView avatar = (ImageView) details.findViewById(R.id.profile_image);
		final ImageView picture = (ImageView) details.findViewById(R.id.large_pic);
		// Both pictures download on background threads. The avatar already holds a drawable, so
		// its wait is for the 60-pixel-wide download rather than for a non-null drawable.
		waitUntil(() -> picture.getDrawable() != null);
		waitUntil(() -> avatar.getDrawable().getIntrinsicWidth() == 60);
		assertEquals(240, picture.getDrawable().getIntrinsicWidth());
		assertEquals(View.VISIBLE, visibility(R.id.large_pic));
		assertEquals(View.GONE, visibility(R.id.large_gif_pic));
	}

	@Test
	public void aJokeWithoutPictureShowsNeitherView() throws Exception {
		open(1);
		assertEquals(View.GONE, visibility(R.id.large_pic));
		assertEquals(View.GONE, visibility(R.id.large_gif_pic));
	}

	/**
	 * Draws the view into a fresh bitmap and returns the centre pixel as ARGB; the pixels are only
	 * meaningful under the NATIVE graphics mode that the GIF test sets.
	 */
	private int centre(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aGifPlaysItsFramesAndStopsOnTheCover() throws Exception {
		open(5);
		final View gif = details.findViewById(R.id.large_gif_pic);
		assertEquals(View.VISIBLE, gif.getVisibility());
		// GifView measures to its first frame, so a width of 120 shows that the frames have been
		// decoded and laid out.
		waitUntil(() -> gif.getWidth() == 120);
		int first = centre(gif);
		assertEquals(0xFFFF0000, first);
		// Advancing the paused main looper by 500 ms runs the frame timer, so the centre turns
		// from red to blue.
		shadowOf(details.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(0xFF0000FF, centre(gif));
		// The click shows the cover: the first frame comes back and stays after another 500 ms, so
		// the timer has stopped.
		gif.performClick();
		assertEquals(first, centre(gif));
		shadowOf(details.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(first, centre(gif));
	}

	@Test
	public void shareSendsTheTextWithItsAuthor() throws Exception {
		open(3);
		details.findViewById(R.id.shareBtn).performClick();
		Intent chooser = shadowOf(details).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.startsWith("【3】"));
		assertTrue(text.contains("。转自#每日一冷#。"));
	}

	@Test
	public void homeClosesTheDetails() throws Exception {
		open(1);
		details.findViewById(R.id.headerBtn).performClick();
		assertTrue(details.isFinishing());
	}

	@Test
	public void thePictureOpensTheBigPicture() throws Exception {
		open(3);
		details.findViewById(R.id.large_pic).performClick();
		Intent big = shadowOf(details).getNextStartedActivity();
		assertEquals(ShowImageActivity.class.getName(), big.getComponent().getClassName());
		// The big picture must get the original-size address from the same Weibo extra the details
		// were opened with.
		Weibo weibo = (Weibo) details.getIntent().getSerializableExtra("weibo");
		assertEquals(weibo.getOriginal_pic(), big.getStringExtra("largeImage"));
		// This check keeps the test from passing when both addresses are null.
		assertNotEquals(null, big.getStringExtra("largeImage"));
	}
}
