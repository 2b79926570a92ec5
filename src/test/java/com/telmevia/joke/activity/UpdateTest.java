/*
 * Checks the update flow of JokeListActivity: on start it asks the server for a newer version and
 * shows a confirm dialog. Confirming downloads the APK to the SD card, and the installer is opened
 * only when the archive's package and signature match the installed app. Helpers sets which
 * version is offered, while the package manager shadow supplies archive and app signatures.
 * tearDown stops and restarts the server, so every test gets a freshly started one.
 */
package com.telmevia.joke.activity;

import static com.telmevia.joke.Helpers.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;

import com.telmevia.joke.Helpers;
import com.telmevia.joke.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	private JokeListActivity activity;

	@Before
	public void setUp() throws Exception {
		Helpers.startServer();
	}

	private void start() {
		activity = Robolectric.buildActivity(JokeListActivity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		Helpers.stopServer();
		Helpers.startServer();
	}

	private AlertDialog waitForDialog() throws Exception {
		// The check runs in the background after start, so this polls for the dialog and confirms
		// it is the update prompt.
		start();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否更新至最新版本", shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs whatever the button posted before the test asserts.
		shadowOf(activity.getMainLooper()).idle();
	}

	private File apk() {
		return new File(new FileUtils().getSDCardRoot() + "JimuJoke" + File.separator + "JimuJoke.apk");
	}

	@Test
	public void aNewerVersionIsOfferedAndCancelCloses() throws Exception {
		AlertDialog dialog = waitForDialog();
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertFalse(apk().exists());
	}

	@Test
	public void noNewerVersionShowsNoDialog() throws Exception {
		Helpers.offerVersion("1.0.0.120522");
		start();
		// Running the check directly and then draining the looper means an absent dialog shows
		// there was no offer, not a check still pending.
		activity.updateRunnable.run();
		shadowOf(activity.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aDownloadSignedLikeTheAppGoesToTheInstaller() throws Exception {
		// Giving the archive and the installed package the same signature makes the download count
		// as this app.
		Signature signature = new Signature(new byte[] { 1, 2, 3 });
		Context app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] { signature };
		// The archive info is keyed to the path the download is written to, so it must match apk()
		// exactly.
		shadowOf(pm).setPackageArchiveInfo(apk().getAbsolutePath(), archive);
		shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { signature };

		click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> activity.isFinishing());
		assertFalse(activity.pBar.isShowing());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/JimuJoke.apk")), Files.readAllBytes(apk().toPath()));
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk()), install.getData());
	}

	@Test
	public void aDownloadThatIsNotThisAppIsRefused() throws Exception {
		// With no archive info registered, the file is kept but refused: the failure toast shows,
		// the progress dialog is closed and no installer starts.
		click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> "获取数据失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(apk().exists());
		assertFalse(activity.pBar.isShowing());
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
