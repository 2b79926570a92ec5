/*
 * Drives ListViewActivity under Robolectric against the server that Helpers starts before each
 * test, checking the timeline rows, their pictures, paging and the failure path. Each test calls
 * start() itself, so a test can stop the server before the activity exists. The list loads
 * asynchronously, so waitUntil polls until the adapter is set or a toast has appeared.
 */
package com.telmevia.joke.activity;

import static com.telmevia.joke.Helpers.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telmevia.joke.Helpers;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListViewActivityTest {

	private ListViewActivity activity;
	private ListView list;

	@Before
	public void setUp() {
		Helpers.startServer();
	}

	/**
	 * Builds the activity through its full setup lifecycle, which starts the load, and keeps the
	 * list view for the assertions.
	 */
	private void start() {
		activity = Robolectric.buildActivity(ListViewActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.list);
	}

	@Test
	public void theTimelineShowsEachStatusWithItsPicture() throws Exception {
		start();
		waitUntil(() -> list.getAdapter() != null);
		// The first page gives 21 entries; row 2 carries a picture that arrives later, while row 0
		// has none and its image stays empty.
		assertEquals(21, list.getAdapter().getCount());
		View row = list.getChildAt(2);
		assertTrue(((TextView) row.findViewById(R.id.text)).getText().toString().startsWith("【3】"));
		final ImageView picture = (ImageView) row.findViewById(R.id.image);
		waitUntil(() -> picture.getDrawable() != null);
		assertEquals(240, picture.getDrawable().getIntrinsicWidth());
		assertNull(((ImageView) list.getChildAt(0).findViewById(R.id.image)).getDrawable());
	}

	@Test
	public void loadMoreAppendsTheTimelinesNextPage() throws Exception {
		start();
		waitUntil(() -> list.getAdapter() != null);
		activity.findViewById(R.id.loadMore).performClick();
		// Loading one more page takes the count from 21 to 41.
		waitUntil(() -> list.getAdapter().getCount() == 41);
		assertTrue(((String) ((HashMap<?, ?>) list.getItemAtPosition(20)).get("text")).startsWith("【21】"));
	}

	@Test
	public void anUnreachableApiSaysItFailed() throws Exception {
		Helpers.stopServer();
		try {
			start();
			waitUntil(() -> "获取数据失败！".equals(ShadowToast.getTextOfLatestToast()));
			assertNull(list.getAdapter());
		} finally {
			Helpers.startServer();
		}
	}
}
