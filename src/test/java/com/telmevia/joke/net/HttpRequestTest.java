/*
 * Calls HttpRequest's GET, POST and HttpURLConnection paths against the server that Helpers
 * starts, checking both the decoded JSON bodies and the short codes returned on failure. The
 * gateway pages jokes by start and count, so start=3 with count=2 returns two jokes beginning with
 * id 1003.
 */
package com.telmevia.joke.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.gson.Gson;
import com.telmevia.joke.Helpers;
import com.telmevia.joke.model.WeiboResult;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

	private static final String GATEWAY = "http://api.jokeapp.example/weibo/gateway.cgi";
	private final Context context = RuntimeEnvironment.getApplication();
	private final HttpRequest request = new HttpRequest();

	@Before
	public void setUp() {
		Helpers.startServer();
	}

	@Test
	public void getAnswersTheBodyOrACode() {
		WeiboResult result = new Gson().fromJson(
				request.getDataByHttpGet(context, GATEWAY + "?method=list&start=3&count=2"), WeiboResult.class);
		assertEquals(45, result.getTotal_count());
		assertEquals("1003", result.getData().get(0).getId());
		assertEquals(2, result.getData().size());
		// A path the server does not know yields "0", and a port with nothing listening yields
		// "1".
		assertEquals("0", request.getDataByHttpGet(context, "http://api.jokeapp.example/nothing"));
		assertEquals("1", request.getDataByHttpGet(context, "http://localhost:1/"));
		// Clearing the active network in the ConnectivityManager shadow makes the GET report "2".
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertEquals("2", request.getDataByHttpGet(context, GATEWAY + "?method=list"));
	}

	@Test
	public void postSendsItsFormParameters() {
		List<NameValuePair> params = Arrays.<NameValuePair>asList(new BasicNameValuePair("method", "list"),
				new BasicNameValuePair("start", "44"), new BasicNameValuePair("count", "20"));
		// Of the 45 jokes, start=44 with count 20 leaves only two, the first being 1044.
		WeiboResult result = new Gson().fromJson(request.getDataByHttpPost(context, GATEWAY, params), WeiboResult.class);
		assertEquals("1044", result.getData().get(0).getId());
		assertEquals(2, result.getData().size());
		assertEquals("0", request.getDataByHttpPost(context, "http://api.jokeapp.example/nothing", params));
		assertEquals("1", request.getDataByHttpPost(context, "http://localhost:1/", params));
	}

	@Test
	public void urlConnectionAnswersTheChallenge() {
		// The server answers 401 to any request without a Basic Authorization header, so getting
		// this body shows the connection supplies one; this path returns no codes, and a 404
		// yields an empty string.
		String body = request.getDataByHttpURLConnection(GATEWAY + "?method=check&version=9");
		assertEquals("{\"update\":\"0\"}\n", body);
		// The timeline host reaches the same server, which with no page or start returns jokes
		// from the first one.
		String timeline = request.getDataByHttpURLConnection("http://api.t.sina.com.cn/statuses/user_timeline.json");
		assertTrue(timeline.startsWith("[{\"id\":\"1001\""));
		assertEquals("", request.getDataByHttpURLConnection("http://api.jokeapp.example/nothing"));
	}
}
