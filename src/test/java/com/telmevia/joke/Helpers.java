package com.telmevia.joke;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telmevia.joke.stub.StubServer;

import java.util.concurrent.Callable;

/** Starts the stub API and waits for the app's background work to land on the main thread. */
public final class Helpers {

	public static void startServer() {
		try {
			StubServer.start();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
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
