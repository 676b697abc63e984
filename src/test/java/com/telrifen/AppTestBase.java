/*
 * Shared base for the app's Robolectric tests. Before each test it starts a BackendServer on a
 * free port, points the JVM's HTTP proxy at it and resets static configuration, and it stops the
 * backend after the test. Helpers give the application, set private static fields, make JPEG
 * bytes, and poll the main looper until work posted from other threads has arrived.
 */
package com.telrifen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.telrifen.backend.BackendServer;
import com.telrifen.history.Dao;
import com.telrifen.history.MyFavouriteEntity;
import com.telrifen.ui.BaseActivity;
import com.telrifen.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Starts the backend stand-in for each test, sends the app's fixed hosts to it through the HTTP
 * proxy properties, and puts the app's process-wide settings back to a first start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected BackendServer backend;

	@Before
	public void startBackend() throws Exception {
		// Port 0 picks a free port; getPort() reports the one actually bound.
		backend = new BackendServer(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(backend.getPort()));
		// An empty exemption list means even loopback requests go through the backend proxy; tests
		// with their own local server replace it.
		System.setProperty("http.nonProxyHosts", "");
		// The upload address goes straight to the backend, at the path it serves.
		Config.URL_TAKEIMG = "http://127.0.0.1:" + backend.getPort() + "/yipai/image.gateway";
		// These are static fields, so values set in one test would otherwise be seen by the next.
		Config.SERVER_HOST = null;
		Config.SERVER_CURRENT = 0;
		Config.SERVER_HOST_LIST = new String[] { "http://m.scanbackend.example/" };
		Config.VER_CODE = null;
		Config.VER = null;
		Config.SR = null;
		Config.MAC = null;
		Config.TM = null;
		// firstLoad is private, so it is set through reflection.
		setStatic(BaseActivity.class, "firstLoad", true);
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * getDeclaredField finds only fields declared on c itself, not inherited ones; the null target
	 * works because the field is static.
	 */
	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Stores a favourite row as ScanPictureActivity does (not yet favourited). */
	protected static int store(String url, String keyword) {
		MyFavouriteEntity mf = new MyFavouriteEntity();
		mf.setUrl(url);
		mf.setKeyword(keyword);
		// Returns the id from the insert; DaoTest expects 0 when the URL is already stored.
		return Dao.insMyfavouriteEntity(app(), mf);
	}

	/** A JPEG of a blank picture of the given size, as a camera would hand it. */
	protected static byte[] jpeg(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
				.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Runs the main looper until the condition holds, for work that other threads post. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls for at most ten seconds, sleeping 20 ms between checks and running queued
		// main-looper tasks each time, so callbacks posted from other threads are delivered.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits for the next activity that the app starts. */
	protected static Intent nextStarted() throws InterruptedException {
		Intent[] found = new Intent[1];
		// The array lets the lambda store the intent it found. Each getNextStartedActivity call
		// takes the next intent from the queue, so a second call returns the following one.
		waitFor(() -> (found[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return found[0];
	}
}
