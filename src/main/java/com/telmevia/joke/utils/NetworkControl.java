/*
 * Decides for each request whether to connect through the system's default proxy. getNetType marks
 * the network as WAP only when the active connection is mobile and a non-blank default proxy host
 * is set, and openConnection then routes the HTTP connection through that host and port. Every
 * other case, including no active network, connects directly.
 */
package com.telmevia.joke.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * 判断当前网络是否为WAP接入：移动网络并设置了代理
 */
public class NetworkControl {

	/**
	 * Returns null when there is no active network.
	 */
	public static NetType getNetType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			return null;
		}
		NetType netType = new NetType();
		// The platform's global default proxy is read for every network type but used only for
		// mobile; on other types wap stays false.
		String proxy = android.net.Proxy.getDefaultHost();
		if (info.getType() == ConnectivityManager.TYPE_MOBILE && proxy != null
				&& !"".equals(proxy.trim())) {
			netType.wap = true;
			netType.proxy = proxy;
			netType.port = android.net.Proxy.getDefaultPort();
		}
		return netType;
	}

	/**
	 * Opens the address through the carrier proxy when the network is WAP.
	 */
	public static HttpURLConnection openConnection(Context context, String address) throws IOException {
		NetType netType = getNetType(context);
		URL url = new URL(address);
		if (netType != null && netType.isWap()) {
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(netType.getProxy(), netType.getPort()));
			return (HttpURLConnection) url.openConnection(proxy);
		}
		return (HttpURLConnection) url.openConnection();
	}

	/**
	 * Starts as not WAP with no proxy; only getNetType sets the fields.
	 */
	public static class NetType {
		private boolean wap;
		private String proxy;
		private int port;

		public boolean isWap() {
			return wap;
		}

		public String getProxy() {
			return proxy;
		}

		public int getPort() {
			return port;
		}
	}
}
