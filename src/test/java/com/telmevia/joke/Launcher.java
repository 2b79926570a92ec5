/*
 * Resolves the launcher activity through the package manager, limited to this package, and builds
 * it with Robolectric's setup. It then pumps the main looper until the list has an adapter and the
 * ad bar is visible, and for a further fixed pause. Rows are printed to standard out, and the
 * screenshot goes to target/start.png relative to the working directory.
 */
package com.telmevia.joke;

import static com.telmevia.joke.Helpers.waitUntil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.telmevia.joke.activity.R;
import com.telmevia.joke.model.Weibo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test: builds the manifest's MAIN/LAUNCHER activity under Robolectric against
 * the stub API, waits for the first page and its pictures, prints the rows and writes a
 * screenshot of the window. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		Helpers.startServer();
		Context context = RuntimeEnvironment.getApplication();
		// setPackage restricts resolution to this app's activities; the resolved class name is
		// then set on the intent, so the activity receives an explicit intent naming itself.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
		intent.setClassName(info.packageName, info.name);
		Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
				.setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.weiboList);
		final View ad = activity.findViewById(R.id.adLinear);
		try {
			waitUntil(() -> list.getAdapter() != null && ad.getVisibility() == View.VISIBLE);
			// the rows' avatars and thumbnails arrive after the ad's picture
			long end = System.currentTimeMillis() + 1500;
			// A condition on the clock keeps waitUntil idling the main looper for 1.5 s, so
			// pictures posted in that time get drawn.
			waitUntil(() -> System.currentTimeMillis() > end);
		} catch (AssertionError e) {
			System.out.println("the first page did not arrive in time");
		}
		for (int i = 0; i < list.getCount(); i++) {
			// Header and footer rows are not Weibo items, so only the jokes are printed.
			if (list.getItemAtPosition(i) instanceof Weibo) {
				Weibo weibo = (Weibo) list.getItemAtPosition(i);
				System.out.println(weibo.getUser().getScreen_name() + ": " + weibo.getText());
			}
		}
		View window = activity.getWindow().getDecorView();
		// The class's NATIVE graphics mode is what makes drawing the decor view produce real
		// pixels.
		Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screenshot));
		File file = new File("target/start.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(file);
		screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + file);
	}
}
