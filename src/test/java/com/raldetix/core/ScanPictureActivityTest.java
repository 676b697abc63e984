/*
 * Tests the photo upload screen, which gets JPEG bytes in the "data" extra and a mode in "itakt"
 * and uploads them to Config.URL_TAKEIMG. With a reply that carries a URL, it records a history
 * row and saves the image as a .jpeg file in "telrifen" on external storage. It also stores a
 * favourite row that is not yet favourited and opens ResultActivity. With other replies it shows a
 * toast: an empty JSON object gives "sorry" and a return to the capture screen, a refused
 * connection gives a network message, and a cancel stops the upload thread. The upload finishes on
 * another thread, so results are polled through the main looper.
 */
package com.raldetix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.telrifen.AppTestBase;
import com.telrifen.R;
import com.telrifen.history.Dao;
import com.telrifen.history.HistoryEntity;
import com.telrifen.history.MyFavouriteEntity;
import com.telrifen.ui.ResultActivity;
import com.telrifen.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ScanPictureActivityTest extends AppTestBase {
	/**
	 * Created only by serve(); tests that use the default backend leave it null, hence the check
	 * in stopOwn.
	 */
	private HttpServer own;

	@Before
	public void mount() {
		// The saved-image test expects the file under the external storage directory, which needs
		// storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopOwn() {
		if (own != null) {
			own.stop(0);
		}
	}

	@Test
	public void recognisedPhotoIsRecordedSavedAndOpensResult() throws Exception {
		byte[] jpeg = jpeg(64, 48);
		// The default backend from AppTestBase answers this upload; the expected URL and keywords
		// both carry the byte count it received.
		scan(jpeg);

		// Waits because the activity opens the result screen only after the upload thread's reply
		// is posted back.
		Intent result = nextStarted();
		String url = "http://127.0.0.1:" + backend.getPort() + "/yipai/result.jsp?size=" + jpeg.length;
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(url, result.getStringExtra("url"));
		HistoryEntity he = Dao.getNearestHistory(app()).get(0);
		assertEquals(url, he.getUrl());
		assertEquals("photo of " + jpeg.length + " bytes", he.getKeywords());
		File saved = new File(he.getImgpath());
		assertTrue(saved.isFile() && saved.getName().endsWith(".jpeg"));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "telrifen"), saved.getParentFile());
		MyFavouriteEntity mf = Dao.getMyFavouriteEntityByUrl(app(), url);
		assertTrue(mf.getId() > 0);
		// 0 means the row was stored but not yet marked as a favourite.
		assertEquals(0, mf.getFavourited());
	}

	@Test
	public void replyWithoutUrlSaysSorryAndReopensScanScreen() throws Exception {
		serve(ex -> {
			// The request body is drained before replying; the reply is "{}", two bytes, a JSON
			// object with no URL.
			ex.getRequestBody().readAllBytes();
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("{}".getBytes());
			ex.close();
		});
		ScanPictureActivity a = scan(jpeg(64, 48));

		assertEquals(CaptureActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(a.getString(R.string.sorry), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		// With no URL in the reply, no history row is written.
		assertTrue(Dao.getNearestHistory(app()).isEmpty());
	}

	@Test
	public void serverDownShowsCheckNetwork() throws Exception {
		// Binds a free port and closes it at once, so connections to that port are refused.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		Config.URL_TAKEIMG = "http://127.0.0.1:" + closed.getLocalPort() + "/yipai/image.gateway";
		ScanPictureActivity a = scan(jpeg(64, 48));

		// The toast comes from the upload thread through a posted message, so the looper is run
		// until it appears.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(a.getString(R.string.network_overtime), ShadowToast.getTextOfLatestToast());
		// The screen also offers the check-network text somewhere in its view tree.
		assertNotNull(find(a.getWindow().getDecorView(), a.getString(R.string.check_network)));
	}

	@Test
	public void cancelStopsTheUploadAndCloses() throws Exception {
		// arrived signals that the server has the whole body; release holds the reply back so the
		// upload stays blocked reading the response.
		CountDownLatch arrived = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		serve(ex -> {
			ex.getRequestBody().readAllBytes();
			arrived.countDown();
			try {
				// Capped so the server thread ends even if release is never counted down.
				release.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			ex.close();
		});
		try {
			ScanPictureActivity a = scan(jpeg(64, 48));
			waitFor(() -> arrived.getCount() == 0);
			// Finds the thread that is uploading by looking for submitFormFiles in its stack.
			Thread upload = Thread.getAllStackTraces().entrySet().stream()
					.filter(e -> Arrays.toString(e.getValue()).contains("submitFormFiles"))
					.findFirst().get().getKey();

			find(a.getWindow().getDecorView(), a.getString(R.string.cancel)).performClick();
			// Cancel must end that blocked thread within five seconds.
			upload.join(5000);
			assertFalse(upload.isAlive());
			assertTrue(a.isFinishing());
			ShadowLooper.idleMainLooper();
			// After idling no toast has appeared, so a cancelled upload reports no network error.
			assertNull(ShadowToast.getTextOfLatestToast());
		} finally {
			// Frees the server handler whatever the outcome, so stopOwn does not wait on it.
			release.countDown();
		}
	}

	/**
	 * Builds the screen with the photo intent; setup() runs create, start and resume, which is
	 * where the upload begins.
	 */
	private static ScanPictureActivity scan(byte[] jpeg) {
		Intent i = new Intent(app(), ScanPictureActivity.class).putExtra("data", jpeg).putExtra("itakt", "take");
		return Robolectric.buildActivity(ScanPictureActivity.class, i).setup().get();
	}

	private void serve(HttpHandler handler) throws IOException {
		// Port 0 lets the system pick a free port; getAddress() then gives the real one for the
		// URL.
		own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		own.createContext("/", handler);
		own.start();
		// The "/" context catches every path, so "/up" is only a placeholder path.
		Config.URL_TAKEIMG = "http://127.0.0.1:" + own.getAddress().getPort() + "/up";
	}

	/**
	 * Depth-first search for the first TextView whose text equals the given string; contentEquals
	 * compares styled CharSequences too, and non-group views end the loop at once.
	 */
	private static TextView find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return (TextView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = find(((ViewGroup) v).getChildAt(i), text);
			if (t != null) {
				return t;
			}
		}
		return null;
	}
}
