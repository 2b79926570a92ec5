/*
 * Drives JokeListActivity against the stub API and the app's SQLite cache. It covers the first
 * page, paging through the load-more footer, pull-to-refresh and the reload button, offline
 * fallback to cached jokes, failure handling, cache trimming, the ad bar and row sharing. Setup
 * starts the stub server, and tests wait through waitUntil because pages and pictures arrive from
 * background threads. Position 0 is the pull header, so joke n sits at position n.
 */
package com.telmevia.joke.activity;

import static com.telmevia.joke.Helpers.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telmevia.joke.Helpers;
import com.telmevia.joke.model.Weibo;
import com.telmevia.joke.model.WeiboUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedList;

@RunWith(RobolectricTestRunner.class)
public class JokeListActivityTest {

	private JokeListActivity activity;
	private ListView list;

	@Before
	public void setUp() {
		Helpers.startServer();
	}

	private void start() throws Exception {
		activity = Robolectric.buildActivity(JokeListActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.weiboList);
	}

	private void startAndWaitForFirstPage() throws Exception {
		start();
		waitUntil(() -> list.getAdapter() != null);
	}

	/** The rows the list shows, header and footer left out. */
	private int jokes() {
		// The adapter count includes the pull header and, while more pages remain, the load-more
		// footer, so 22 rows with both mean 20 jokes.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private Weibo joke(int position) {
		return (Weibo) list.getItemAtPosition(position);
	}

	private View row(int position) {
		// getChildAt counts only attached views from the first visible position, so with position
		// 1 first visible, position 3 is child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private void clickLoadMore(int jokesAfter) throws Exception {
		activity.findViewById(R.id.loadMore).performClick();
		// The total joke count shows when the appended page has landed.
		waitUntil(() -> jokes() == jokesAfter);
	}

	private static void goOffline() {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// getActiveNetworkInfo now returns null, which DoSomeGoodUtils.isNetworkAvailable treats
		// as no network.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	private static void cache(String prefix, int n) {
		for (int i = 1; i <= n; i++) {
			Weibo weibo = new Weibo();
			WeiboUser user = new WeiboUser();
			user.setScreen_name("cached");
			weibo.setUser(user);
			weibo.setId(prefix + i);
			weibo.setText("cached joke " + i);
			// Stored through the real DAO, so the activity finds these rows when it reads its
			// cache; ids run from prefix1 to prefixN in insertion order.
			Weibo.insertWeibo(weibo, RuntimeEnvironment.getApplication());
		}
	}

	@Test
	public void startShowsTheFirstPageAndCachesIt() throws Exception {
		startAndWaitForFirstPage();
		assertEquals(View.GONE, activity.findViewById(R.id.loadingLinear).getVisibility());
		assertEquals(20, jokes());
		assertEquals("1001", joke(1).getId());
		// First visible position 1 means setAdapter has scrolled the header out of sight.
		assertEquals(1, list.getFirstVisiblePosition());
		assertEquals("冷笑话精选", ((TextView) row(2).findViewById(R.id.screen_name)).getText().toString());
		Spanned text = (Spanned) ((TextView) row(2).findViewById(R.id.text)).getText();
		// The row text marks its link with one foreground colour span covering exactly the link.
		ForegroundColorSpan[] links = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		assertEquals(1, links.length);
		assertEquals("http://t.cn/zOk02Jk", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
		// Position 5 may be off screen, so its row is built straight from the adapter rather than
		// found among the children.
		View gifRow = list.getAdapter().getView(5, null, list);
		assertEquals(View.VISIBLE, gifRow.findViewById(R.id.gif).getVisibility());
		assertEquals(View.GONE, row(3).findViewById(R.id.gif).getVisibility());
		assertEquals(View.GONE, row(1).findViewById(R.id.thumbnail_pic).getVisibility());
		final ImageView thumbnail = (ImageView) row(3).findViewById(R.id.thumbnail_pic);
		// The thumbnail counts as loaded once its image alpha reaches 255; its drawable is then
		// the 80-pixel-wide download.
		waitUntil(() -> thumbnail.getImageAlpha() == 255);
		assertEquals(80, thumbnail.getDrawable().getIntrinsicWidth());
		assertEquals(20, Weibo.findAllWeibos(activity).size());
	}

	@Test
	public void loadMoreAppendsTheNextPagesUntilTheLast() throws Exception {
		startAndWaitForFirstPage();
		// Pages hold 20 and the stub has 45 in all: one click reaches 40, the next reaches 45, and
		// after that last page the footer is removed.
		clickLoadMore(40);
		assertEquals("1021", joke(21).getId());
		assertEquals(1, list.getFooterViewsCount());
		clickLoadMore(45);
		assertEquals("1045", joke(45).getId());
		assertEquals(0, list.getFooterViewsCount());
	}

	private void drag(float distance) {
		long t = SystemClock.uptimeMillis();
		// A down at y 5, then moves to half and to the full distance; each move is measured from
		// the down's y, so the last move decides the state.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 5, 5 + distance / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 5, 5 + distance, 0));
	}

	private void release() {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void pullingDownPastTheHeaderRefreshesTheFirstPage() throws Exception {
		startAndWaitForFirstPage();
		clickLoadMore(40);
		// Going back to position 1 after load more puts the list at its top, so the next down
		// event can start a pull.
		list.setSelection(1);
		waitUntil(() -> list.getFirstVisiblePosition() == 1);
		TextView label = (TextView) activity.findViewById(R.id.pull_to_refresh_text);
		int headerHeight = list.getChildAt(0).getHeight();

		// A short drag stays in PULL, so the release only hides the header and the 40 jokes stay.
		drag(headerHeight / 2f);
		assertEquals("下拉可以刷新", label.getText().toString());
		release();
		waitUntil(() -> list.getFirstVisiblePosition() == 1);
		assertEquals(40, jokes());

		// A drag twice as long reaches RELEASE; the release refreshes, replacing the 40 jokes with
		// a new first page of 20 and scrolling back to position 1.
		drag(headerHeight * 2f);
		assertEquals("松开即可刷新", label.getText().toString());
		release();
		// Checked right after the release, before the background fetch reaches the main looper.
		assertEquals("正在刷新...", label.getText().toString());
		waitUntil(() -> jokes() == 20);
		assertEquals("下拉可以刷新", label.getText().toString());
		assertEquals(1, list.getFirstVisiblePosition());
	}

	@Test
	public void reloadScrollsUpAndReloadsTheFirstPage() throws Exception {
		startAndWaitForFirstPage();
		clickLoadMore(40);
		activity.findViewById(R.id.reload).performClick();
		// The loading bar shows as soon as reload is clicked and hides again once the first page
		// is back.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingLinear).getVisibility());
		waitUntil(() -> jokes() == 20);
		assertEquals(View.GONE, activity.findViewById(R.id.loadingLinear).getVisibility());
		assertEquals(1, list.getFirstVisiblePosition());
	}

	@Test
	public void offlineTheCachedJokesShowTwentyAtATime() throws Exception {
		// Offline, 25 cached jokes come as a first page of 20 and then a last page of 5, with no
		// footer left.
		cache("c", 25);
		goOffline();
		startAndWaitForFirstPage();
		assertEquals(20, jokes());
		assertEquals("c1", joke(1).getId());
		clickLoadMore(25);
		assertEquals("c25", joke(25).getId());
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void offlineWithNothingCachedTheListStaysEmpty() throws Exception {
		goOffline();
		start();
		waitUntil(() -> "请检查您的网络连接!".equals(ShadowToast.getTextOfLatestToast()));
		// Offline with an empty cache, no adapter is ever set and a toast asks the user to check
		// the connection.
		assertNull(list.getAdapter());
	}

	@Test
	public void anUnreachableApiKeepsTheRowsAndEndsTheRefresh() throws Exception {
		startAndWaitForFirstPage();
		TextView label = (TextView) activity.findViewById(R.id.pull_to_refresh_text);
		int headerHeight = list.getChildAt(0).getHeight();
		// With the server stopped, both load more and the refresh fail. Each shows a toast, hence
		// a count of 2, the rows stay at 20, and the refresh still returns the header to rest.
		Helpers.stopServer();
		try {
			activity.findViewById(R.id.loadMore).performClick();
			waitUntil(() -> "获取数据失败！".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(20, jokes());
			drag(headerHeight * 2f);
			release();
			assertEquals("正在刷新...", label.getText().toString());
			waitUntil(() -> ShadowToast.shownToastCount() == 2);
			assertEquals("下拉可以刷新", label.getText().toString());
			assertEquals(20, jokes());
		} finally {
			// The stub server is shared by every test in the JVM, so it is restarted even if an
			// assertion fails.
			Helpers.startServer();
		}
	}

	@Test
	public void overFiveHundredCachedTheOldestTwentyAreDropped() throws Exception {
		// With 501 jokes cached before the start, the cache afterwards holds exactly c21 to c501:
		// the 20 oldest are gone, and none of the fetched page's jokes are among the 481 left.
		cache("c", 501);
		startAndWaitForFirstPage();
		LinkedList<Weibo> cached = Weibo.findAllWeibos(activity);
		assertEquals(481, cached.size());
		assertEquals("c21", cached.getFirst().getId());
		assertEquals("c501", cached.getLast().getId());
	}

	@Test
	public void theAdBarShowsOpensAndCloses() throws Exception {
		startAndWaitForFirstPage();
		final View ad = activity.findViewById(R.id.adLinear);
		waitUntil(() -> ad.getVisibility() == View.VISIBLE);
		// The ad bar opens its link with a VIEW intent, and the close button hides the bar.
		ad.performClick();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.jokesite.example/", web.getDataString());
		activity.findViewById(R.id.ad_close_btn).performClick();
		assertEquals(View.GONE, ad.getVisibility());
	}

	@Test
	public void aRowSharesItsJokeWithTheCreditLine() throws Exception {
		startAndWaitForFirstPage();
		row(3).findViewById(R.id.listShareBtn).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is the joke's own text followed by a fixed credit line.
		assertEquals(joke(3).getText() + "。转自#我们爱讲冷笑话#。示例网出品 jokesite.example http://www.jokesite.example/software/weibo.html",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
