/*
 * Robolectric tests for CaptureActivity, covering barcode frames, taking a photo with and without
 * network, and the navigation buttons. setup() resumes the activity before any surface exists, so
 * no camera is open until openPreview plays the surface's creation. Frames and pictures are fed
 * straight into the activity's callbacks, and the started intents are read back.
 */
package com.raldetix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telrifen.AppTestBase;
import com.telrifen.R;
import com.telrifen.ui.HistoryActivity;
import com.telrifen.ui.MyFavouriteActivity;
import com.telrifen.ui.WebviewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

public class CaptureActivityTest extends AppTestBase {
	private ActivityController<CaptureActivity> controller;

	private CaptureActivity start() {
		controller = Robolectric.buildActivity(CaptureActivity.class,
				new Intent(app(), CaptureActivity.class)).setup();
		return controller.get();
	}

	/** Creates preview_view's surface as the window would, and returns the camera opened on it. */
	private Camera openPreview(CaptureActivity a) throws Exception {
		SurfaceHolder holder = ((SurfaceView) a.findViewById(R.id.preview_view)).getHolder();
		for (SurfaceHolder.Callback c : shadowOf((SurfaceView) a.findViewById(R.id.preview_view))
				.getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(holder);
		}
		// The camera field is private, so the test reads it by reflection.
		Field f = CaptureActivity.class.getDeclaredField("camera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(a);
		assertSame(holder, shadowOf(camera).getPreviewDisplay());
		assertTrue(shadowOf(camera).isPreviewing());
		return camera;
	}

	@Test
	public void previewFrameBarcodeOpensItsPageAndPauseReleasesCamera() throws Exception {
		Camera camera = openPreview(start());
		// An NV21 frame is 640*480 luma bytes plus half as many chroma bytes. Neutral chroma (128)
		// and white luma (255) give a blank white picture.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		Arrays.fill(frame, 0, 640 * 480, (byte) 255);
		// A copy is passed, so that drawing into frame later doesn't alter the blank frame this
		// call saw.
		shadowOf(camera).invokePreviewCallback(frame.clone());
		ShadowLooper.idleMainLooper();
		// A frame without a barcode must leave the screen scanning.
		assertNull(shadowOf(app()).getNextStartedActivity());

		BitMatrix qr = new QRCodeWriter().encode("http://m.shop.example/?id=7&c=2",
				BarcodeFormat.QR_CODE, 300, 300);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 300; x++) {
				// 170 = (640 - 300) / 2 and 90 = (480 - 300) / 2, so the code sits centred. Dark
				// modules get luma 0, light ones 255.
				frame[(y + 90) * 640 + x + 170] = qr.get(x, y) ? 0 : (byte) 255;
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		Intent page = nextStarted();
		assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
		// The decoded text arrives URL-encoded in the bc parameter.
		assertEquals("http://m.scanbackend.example/yipai/zhongfang/barcode.jsp"
				+ "?bc=http%3A%2F%2Fm.shop.example%2F%3Fid%3D7%26c%3D2",
				page.getStringExtra("url"));

		controller.pause();
		// pause runs onPause, which must release the camera.
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void photoGoesToRecognitionOnlyWithNetwork() throws Exception {
		CaptureActivity a = start();
		Camera camera = openPreview(a);
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The active network is kept so it can be restored, then cleared, so that the click finds
		// no network.
		shadowOf(cm).setActiveNetworkInfo(null);
		a.findViewById(R.id.camera_button).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(a.getString(R.string.network_connect_failed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());
		// The click must not have set takePic.
		assertTrue(!a.takePic);

		shadowOf(cm).setActiveNetworkInfo(network);
		// The picture callback is called directly with a 1280x960 JPEG, as if the camera had taken
		// it.
		a.callback.onPictureTaken(jpeg(1280, 960), camera);
		Intent scan = nextStarted();
		assertEquals(ScanPictureActivity.class.getName(), scan.getComponent().getClassName());
		assertEquals("take", scan.getStringExtra("itakt"));
		byte[] data = scan.getByteArrayExtra("data");
		Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
		// 480x640 is what reSizeAndRotate gives for 1280x960 with 640 and 90.
		assertEquals(480, photo.getWidth());
		assertEquals(640, photo.getHeight());
	}

	@Test
	public void buttonsOpenHistoryFavouritesAndNews() throws Exception {
		CaptureActivity a = start();
		int[] ids = { R.id.capture_history, R.id.capture_myfavourite, R.id.capture_news_btn };
		Class<?>[] screens = { HistoryActivity.class, MyFavouriteActivity.class, NewsActivity.class };
		// Each button must start its own screen. ids and screens are matched by position.
		for (int i = 0; i < ids.length; i++) {
			a.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
		}
	}
}
