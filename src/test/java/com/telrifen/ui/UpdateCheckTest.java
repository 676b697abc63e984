/*
 * Robolectric tests of MainActivity's start-up update check and its server fallback. The first
 * test serves a newer version and drives the update prompt through three downloads: without
 * mounted storage, with an archive whose signature differs from the installed one, and with a
 * matching one, of which only the last is installed. The second test makes the first host in
 * Config.SERVER_HOST_LIST fail after the screen is up. It then expects the app to switch to the
 * second host, store its index and reload home from it.
 */
package com.telrifen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.telrifen.AppTestBase;
import com.telrifen.R;
import com.telrifen.util.Config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class UpdateCheckTest extends AppTestBase {

	@Test
	public void newerVersionPromptsAndOnlyAMatchingDownloadIsInstalled() throws Exception {
		// "1.10" is newer than "1.9" only when compared part by part as numbers (as strings it
		// sorts lower), and the prompt is required.
		backend.setVersion("1.10", new byte[8]);
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo("com.telrifen")
				.versionName = "1.9";
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// The activity started at launch is taken off the queue, so the later nextStarted returns
		// the install intent.
		nextStarted();
		// The prompt appears only after the version reply arrives off the main thread, hence the
		// wait.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.ask_update), shadowOf(prompt).getMessage());

		updateNow(prompt);
		// Storage has not been marked mounted yet, so clicking update only shows the no_sdcard
		// toast.
		assertEquals(main.getString(R.string.no_sdcard), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File apk = new File(Environment.getExternalStorageDirectory(), "telrifen.apk");
		ShadowPackageManager pm = shadowOf(main.getPackageManager());
		Signature[] own = { new Signature("0a0b0c") };
		pm.getInternalMutablePackageInfo("com.telrifen").signatures = own;
		PackageInfo archive = new PackageInfo();
		archive.packageName = "com.telrifen";
		archive.signatures = new Signature[] { new Signature("0d0e0f") };
		// Makes the package manager report this signature for the downloaded file's path, which
		// differs from the installed app's.
		pm.setPackageArchiveInfo(apk.getPath(), archive);
		updateNow(prompt);
		waitFor(() -> main.getString(R.string.download_failed)
				.equals(ShadowToast.getTextOfLatestToast()));
		// A signature mismatch ends in download_failed, and the file must not be left on storage.
		assertFalse(apk.exists());

		archive.signatures = own;
		pm.setPackageArchiveInfo(apk.getPath(), archive);
		updateNow(prompt);
		Intent install = nextStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + apk.getPath(), install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(apk.exists());
		assertTrue(main.isFinishing());
	}

	@Test
	public void nextServerIsSavedAndHomeReloadedAndSameVersionDoesNotPrompt() throws Exception {
		System.setProperty("http.nonProxyHosts", "127.0.0.1");
		String second = "http://127.0.0.1:" + backend.getPort() + "/";
		// the first server fails the request once the screen is up
		CountDownLatch up = new CountDownLatch(1);
		HttpServer first = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		first.createContext("/", ex -> {
			try {
				// Each request blocks until the screen is up (at most 10 seconds), then gets a 503
				// with no body (-1).
				up.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			ex.sendResponseHeaders(503, -1);
			ex.close();
		});
		first.start();
		Config.SERVER_HOST_LIST = new String[] {
				"http://127.0.0.1:" + first.getAddress().getPort() + "/", second };
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		up.countDown();
		WebView webview = (WebView) main.findViewById(R.id.webview);
		String firstHome = shadowOf(webview).getLastLoadedUrl();
		// Home first comes from the failing host, not from the second.
		assertFalse(firstHome.startsWith(second));

		String secondHome = second + "telrifen!home?" + Config.getCommonParam();
		waitFor(() -> secondHome.equals(shadowOf(webview).getLastLoadedUrl()));
		// The second host sits at index 1 of the list, so 1 is stored under "server_id" for the
		// next start.
		assertEquals(1, main.getSharedPreferences("telrifen", 0).getInt("server_id", 0));
		first.stop(0);
		// Gives any version reply time to arrive and be handled; no prompt may appear.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static void updateNow(AlertDialog prompt) {
		// Clicks "update" and drains the main looper so that the click's immediate effects can be
		// checked.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}
