/*
 * Runs the scan screen, where one Camera previews onto the SurfaceView and each preview frame goes
 * to onPreviewFrame, which looks for a barcode with ZXing. The camera opens in surfaceCreated, or
 * in onResume when the surface is still there, and it is released in onPause and surfaceDestroyed;
 * the camera and surfaceHolder fields carry that state between the callbacks. The first barcode
 * found stops the frame callback and hands its text to barStoreAndExit. The camera button takes a
 * picture through the base class's callback only while isConnected holds. Clicks on ids this
 * screen doesn't handle go to super.onClick.
 */
package com.raldetix.core;

import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.telrifen.R;
import com.telrifen.ui.HistoryActivity;
import com.telrifen.ui.MyFavouriteActivity;

import java.io.IOException;

/**
 * The scan screen: the camera preview, a button that takes a photo for recognition, barcodes read
 * from the preview frames, and the ways to history, favourites, news and help.
 */
public class CaptureActivity extends RaldetixBaseActivity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	private static final String TAG = "CaptureActivity";

	/**
	 * The open camera, or null. openCamera does nothing while this is set, and releaseCamera
	 * clears it, so at most one camera is open at a time.
	 */
	private Camera camera;
	/**
	 * Set only between surfaceCreated and surfaceDestroyed. null means there is no surface to
	 * preview on, which is what onResume checks.
	 */
	private SurfaceHolder surfaceHolder;
	/**
	 * One reader serves every frame. It is reset after each attempt, so no frame depends on the
	 * frames before it.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
		findViewById(R.id.camera_button).setOnClickListener(this);
		findViewById(R.id.capture_history).setOnClickListener(this);
		findViewById(R.id.capture_myfavourite).setOnClickListener(this);
		findViewById(R.id.capture_news_btn).setOnClickListener(this);
		findMenuView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The surface outlives a pause, so the camera comes back here; the first time it opens in
		// surfaceCreated.
		if (surfaceHolder != null) {
			openCamera();
		}
	}

	@Override
	protected void onPause() {
		releaseCamera();
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.camera_button) {
			// takePicture stops the preview, which only a new screen brings back: without network
			// no picture is taken, so the screen goes on scanning.
			if (!isConnected()) {
				Toast.makeText(this, R.string.network_connect_failed, Toast.LENGTH_LONG).show();
			} else if (camera != null) {
				camera.takePicture(null, null, callback);
			}
		} else if (id == R.id.capture_history) {
			HistoryActivity.launchactivity(this);
		} else if (id == R.id.capture_myfavourite) {
			MyFavouriteActivity.launchactivity(this);
		} else if (id == R.id.capture_news_btn) {
			NewsActivity.launchactivity(this);
		} else {
			// Ids not matched above, such as any views that findMenuView sets up, go to the base
			// activity.
			super.onClick(v);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Stored before openCamera runs, because openCamera passes this holder to
		// setPreviewDisplay.
		surfaceHolder = holder;
		openCamera();
	}

	/**
	 * Left empty, so a change of surface size neither restarts nor resizes the preview.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared before the release, so that a later onResume finds no surface and doesn't reopen
		// the camera.
		surfaceHolder = null;
		releaseCamera();
	}

	/**
	 * Reads a barcode from an NV21 preview frame; the first one found opens its page, and a frame
	 * without one leaves the screen scanning.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// The frame's size is read from the camera's current preview size. The luminance source
		// reads only the first width*height bytes, which are the Y plane of the NV21 frame, and
		// uses the whole frame uncropped and unmirrored.
		Camera.Size size = cam.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
				size.height, 0, 0, size.width, size.height, false);
		try {
			// No hints were ever set, so decodeWithState tries the reader's default formats. A
			// frame with no barcode throws ReaderException instead of returning null.
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			// The callback is cleared before leaving, so that frames still arriving don't open the
			// page a second time.
			cam.setPreviewCallback(null);
			barStoreAndExit(result.getText(), this);
		} catch (ReaderException e) {
			// no barcode in this frame
		} finally {
			// Runs after a hit and after a miss, so each frame starts from a clean reader.
			reader.reset();
		}
	}

	private void openCamera() {
		if (camera != null) {
			return;
		}
		try {
			// Camera.open takes the first back-facing camera. The preview display is set before
			// startPreview, so the frames are drawn on the surface.
			camera = Camera.open();
			camera.setPreviewDisplay(surfaceHolder);
			// The callback is registered before startPreview, so the first frames already reach
			// onPreviewFrame.
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "camera preview: " + e.getMessage());
			// If the surface can't be attached, the camera is freed right away and the field goes
			// back to null, so a later resume or surface can try again.
			releaseCamera();
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			// Order matters: the frame callback is dropped and the preview stopped before the
			// camera is released, and the field is nulled last so openCamera can open it again.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
