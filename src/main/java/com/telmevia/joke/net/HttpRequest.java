/*
 * Fetches text over HTTP and returns either the response body or one of the code strings declared
 * here. The POST and GET paths use DefaultHttpClient: they attach a Basic authorization header
 * built from a fixed account and an MD5 hex of the password, route through a WAP proxy when
 * NetworkControl reports one, and abort the request in finally. getDataByHttpURLConnection instead
 * uses HttpURLConnection with a process-wide Authenticator and 20-second timeouts, returning an
 * empty string on any failure. Bodies and codes are both plain strings, so callers tell them apart
 * by comparing values.
 */
package com.telmevia.joke.net;

import android.content.Context;

import com.telmevia.joke.utils.DoSomeGoodUtils;
import com.telmevia.joke.utils.NetworkControl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpRequest {
	public static final String RESULT_ENCODING = "UTF-8";
	/**
	 * Returned when the server answers with any status other than 200.
	 */
	public static final String CONN_FAILURE = "0";
	/**
	 * Returned when an exception escapes the request, for example a connection failure.
	 */
	public static final String CAN_NOT_GET_RESULT_DATA = "1";
	/**
	 * Returned only by the GET path, before any request is made.
	 */
	public static final String NETWORK_IS_NOT_AVAILABLE = "2";

	/**
	 * Unlike the GET path, this does not check the network first, so a missing connection surfaces
	 * as an exception and returns CAN_NOT_GET_RESULT_DATA.
	 */
	public String getDataByHttpPost(Context context, String httpUrl,
			List<NameValuePair> params) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost httpRequest = new HttpPost(httpUrl);

		// 添加验证信息
		addHttpBasicAuthenticateInPost(httpRequest);

		// 判断手机是否接入了WAP
		HttpHost proxy = isConnWithWap(context, client);

		try {
			// 传递参数
			httpRequest.setHeader("Content-Type",
					"application/X-WWW-form-urlencoded;charset="
							+ RESULT_ENCODING);
			// The form parameters are URL-encoded as UTF-8, matching the charset named in the
			// header.
			httpRequest
					.setEntity(new UrlEncodedFormEntity(params, RESULT_ENCODING));
			HttpResponse response = null;
			// With a proxy, the overload that takes an explicit host is used.
			if (proxy != null) {
				response = client.execute(proxy, httpRequest);
			} else {
				response = client.execute(httpRequest);
			}
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(response.getEntity(),
						RESULT_ENCODING);
				return result;
			} else {
				return CONN_FAILURE;
			}
		} catch (Exception e) {
			return CAN_NOT_GET_RESULT_DATA;
		} finally {
			// Aborting in finally releases the connection on every exit, including after the body
			// has been read.
			if (!httpRequest.isAborted()) {
				httpRequest.abort();
			}
		}
	}

	public String getDataByHttpGet(Context context, String httpUrl) {
		if (!DoSomeGoodUtils.isNetworkAvailable(context)) {
			return NETWORK_IS_NOT_AVAILABLE;
		}

		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet httpRequest = new HttpGet(httpUrl);

		// 添加验证信息
		addHttpBasicAuthenticateInGet(httpRequest);

		HttpHost proxy = isConnWithWap(context, client);

		try {
			HttpResponse response = null;
			if (proxy != null) {
				response = client.execute(proxy, httpRequest);
			} else {
				response = client.execute(httpRequest);
			}
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(response.getEntity(),
						RESULT_ENCODING);
				return result;
			} else {
				return CONN_FAILURE;
			}
		} catch (Exception e) {
			return CAN_NOT_GET_RESULT_DATA;
		} finally {
			if (!httpRequest.isAborted()) {
				httpRequest.abort();
			}
		}
	}

	/**
	 * Builds a lowercase hex digest byte by byte: -1 becomes 255 and then "ff", and 10 is padded
	 * to "0a", giving 32 characters. If MD5 is unavailable, the input is returned unchanged; the
	 * bytes use the platform default charset.
	 */
	private String getMD5Str(String str) {
		String result = str;
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(str.getBytes());

			byte b[] = messageDigest.digest();
			int i;
			StringBuffer buf = new StringBuffer("");
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				if (i < 0) {
					i += 256;
				}
				if (i < 16) {
					buf.append("0");
				}
				buf.append(Integer.toHexString(i));
			}
			result = buf.toString();
		} catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
		}

		return result;
	}

	private void addHttpBasicAuthenticateInGet(HttpGet httpRequest) {
		// 登录名与密码采用“用户名：密码”的方式，中间用“：”分隔
		String account = "user@jokesite.example";
		String pwd = "YOUR_PASSWORD";

		UsernamePasswordCredentials credential = new UsernamePasswordCredentials(
				account, getMD5Str(pwd));
		// The false flag makes BasicScheme produce an Authorization header rather than a proxy
		// one; the POST variant below builds the same header.
		httpRequest.addHeader(BasicScheme.authenticate(credential,
				RESULT_ENCODING, false));
	}

	private void addHttpBasicAuthenticateInPost(HttpPost httpRequest) {
		// 登录名与密码采用“用户名：密码”的方式，中间用“：”分隔
		String account = "user@jokesite.example";
		String pwd = "YOUR_PASSWORD";

		UsernamePasswordCredentials credential = new UsernamePasswordCredentials(
				account, getMD5Str(pwd));
		httpRequest.addHeader(BasicScheme.authenticate(credential,
				RESULT_ENCODING, false));
	}

	/**
	 * Returns the WAP proxy host, or null when not on WAP, and also sets it as the client's
	 * default proxy.
	 */
	private HttpHost isConnWithWap(Context context, DefaultHttpClient client) {
		// 判断手机是否接入了WAP
		NetworkControl.NetType netType = NetworkControl.getNetType(context);
		HttpHost proxy = null;
		if (netType != null && netType.isWap()) {
			proxy = new HttpHost(netType.getProxy(), netType.getPort());
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
					proxy);
		}

		return proxy;
	}

	public String getDataByHttpURLConnection(String httpUrl) {
		String result = "";
		URL url = null;
		try {
			// A malformed URL returns the empty string.
			url = new URL(httpUrl);
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}

		try {
			// setDefault is global to the process and is replaced on each call, so it answers
			// authentication challenges for every URL connection.
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication("user@jokesite.example",
							getMD5Str("YOUR_PASSWORD").toCharArray());
				}
			});
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(20 * 1000);
			conn.setReadTimeout(20 * 1000);

			// Any status other than 200 leaves the result empty.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStreamReader is = new InputStreamReader(
						conn.getInputStream());
				BufferedReader in = new BufferedReader(is);
				String retData = null;

				// Lines are rejoined with "\n", so the result always ends with a newline and any
				// original line separators are normalised.
				while ((retData = in.readLine()) != null) {
					result += retData + "\n";
				}
				is.close();
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

		return result;
	}
}
