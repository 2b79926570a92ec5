/*
 * Test helpers that start and stop the stub API by reflection, set the version it offers, and pump
 * Robolectric's main looper. Tests wait through waitUntil because page fetches and image downloads
 * run on other threads and post their results to the main thread.
 */
package com.telmevia.joke;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Starts the stub API and waits for the app's background work to land on the main thread. */
public final class Helpers {

	public static void startServer() {
		server("start");
	}

	public static void stopServer() {
		server("stop");
	}

	/** The version that the stub's update check offers until it starts again. */
	public static void offerVersion(String version) throws Exception {
		stubServer().getField("latestVersion").set(null, version);
	}

	/**
	 * The server is loaded once for the JVM, outside Robolectric's sandboxes, as each graphics mode
	 * has a sandbox of its own.
	 */
	private static Class<?> stubServer() throws ClassNotFoundException {
		return Class.forName("com.telmevia.joke.stub.StubServer", true, ClassLoader.getSystemClassLoader());
	}

	private static void server(String call) {
		try {
			// Calls the static no-argument start or stop method; any reflection failure fails the
			// test.
			stubServer().getMethod(call).invoke(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling runs everything queued on the paused main looper, such as posted callbacks,
			// before the condition is checked; the short sleep gives worker threads time to post
			// more.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}
}
