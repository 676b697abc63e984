/*
 * Home screen built on the result WebView screen: it loads the home URL from Config, starts the
 * camera off the main thread, and turns back presses into history steps or an exit prompt.
 */
package com.telrifen.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.telrifen.R;
import com.telrifen.util.Config;

public class MainActivity extends WebviewActivity {

	@SuppressWarnings("unused")
	private static final String TAG = "MainActivity";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadHome();
		// startCamera runs on a new thread so onCreate returns without waiting for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				startCamera();				
			}
		}).start();
	}

	
	protected void loadHome() {
		webview.stopLoading();
		loadUrl(Config.getCallUrl(Config.URL_HOME));
	}

	public void onClick(View view) {
		if (view.getId() == R.id.hc_back) {
			if (webview.canGoBack()) {
                webview.goBack();
            } else {
            	alertExit();
            }
		} else {
			super.onClick(view);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = false;
		// The hardware back key always prompts to exit, even with page history; only the on-screen
		// back button steps back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            alertExit();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
