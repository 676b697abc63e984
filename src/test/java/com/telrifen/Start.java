/*
 * Launches MainActivity once over the backend and proxy that AppTestBase sets up, then prints the
 * URL its web view loaded and the screen it opened next.
 */
package com.telrifen;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.telrifen.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as a user would: MainActivity under Robolectric, with the backend stand-in
 * running. Not part of the test run; README.md gives the command.
 */
public class Start extends AppTestBase {

	@Test
	public void start() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		WebView webview = (WebView) main.findViewById(R.id.webview);
		System.out.println("start screen loaded: " + shadowOf(webview).getLastLoadedUrl());
		// nextStarted() waits up to ten seconds for the app to open the next screen.
		System.out.println("screen opened next: " + nextStarted().getComponent().getClassName());
	}
}
