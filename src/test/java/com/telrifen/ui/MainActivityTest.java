/*
 * Starts MainActivity, which loads the home page on the fake host with the common parameters and
 * then opens the capture screen. The back key and the back button both ask before exiting. The
 * negative choice keeps the screen and the positive one finishes it.
 */
package com.telrifen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.raldetix.core.CaptureActivity;
import com.telrifen.AppTestBase;
import com.telrifen.R;
import com.telrifen.util.Config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class MainActivityTest extends AppTestBase {

	@Test
	public void startLoadsHomeOpensScanScreenAndAsksBeforeExit() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);

		WebView webview = (WebView) main.findViewById(R.id.webview);
		assertEquals("http://m.scanbackend.example/telrifen!home?" + Config.getCommonParam(),
				shadowOf(webview).getLastLoadedUrl());
		assertEquals(CaptureActivity.class.getName(), nextStarted().getComponent().getClassName());

		// The back key is consumed and only shows the confirmation, without finishing.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_BACK)));
		AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(main.getString(R.string.confirm_exit), shadowOf(exit).getMessage());
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling runs any posted work, so a finish from the negative button would be visible.
		ShadowLooper.idleMainLooper();
		assertTrue(!main.isFinishing());

		// The on-screen back button leads to the same confirmation dialog.
		main.findViewById(R.id.hc_back).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.isFinishing());
	}
}
