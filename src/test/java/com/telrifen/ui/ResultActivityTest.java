/*
 * Robolectric tests of ResultActivity and WebviewActivity. Each test builds a screen with `open`,
 * which puts the URL in the "url" extra, then inspects its WebView through the Robolectric shadow
 * that `web` returns. Buttons are driven with performClick. The share dialog is handled by
 * `share`, and chooser intents are unwrapped by `viewed`. The JavaScript page object is driven by
 * `call`, which invokes a method by name and then drains the main looper so that posted work has
 * run before the started intents are checked.
 */
package com.telrifen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;

import com.raldetix.core.CaptureActivity;
import com.telrifen.AppTestBase;
import com.telrifen.R;
import com.telrifen.history.Dao;
import com.telrifen.history.MyFavouriteEntity;
import com.telrifen.util.Config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

public class ResultActivityTest extends AppTestBase {
	/**
	 * Already carries a query ("?id=7"), so the common parameters are expected to be joined with
	 * "&" rather than "?".
	 */
	private static final String PAGE = "http://m.scanbackend.example/telrifen!page?id=7";

	@Test
	public void serverPageLoadsWithParamsAndItsMenuShareAndStarWork() throws Exception {
		// A favourited row (1) for PAGE is stored before the screen opens, so the star starts
		// favourited and the first click turns it off.
		MyFavouriteEntity fav = new MyFavouriteEntity();
		fav.setUrl(PAGE);
		fav.setFavourited(1);
		Dao.insMyfavouriteEntity(app(), fav);
		ResultActivity a = open(ResultActivity.class, PAGE);
		ShadowWebView web = web(a);
		assertEquals(PAGE + "&" + Config.getCommonParam(), web.getLastLoadedUrl());

		View menu = a.findViewById(R.id.bottom_menu);
		// Advancing the main looper two seconds must leave the bottom menu hidden; only the touch
		// below brings it back.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(View.GONE, menu.getVisibility());
		a.findViewById(R.id.empty).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, menu.getVisibility());

		// Two history entries give back and forward somewhere to go; each counter must then show
		// exactly one call per button.
		web.pushEntryToHistory("http://m.site.example/1");
		web.pushEntryToHistory("http://m.site.example/2");
		a.findViewById(R.id.mc_prev).performClick();
		a.findViewById(R.id.mc_next).performClick();
		a.findViewById(R.id.mc_refr).performClick();
		assertEquals(1, web.getGoBackInvocations());
		assertEquals(1, web.getGoForwardInvocations());
		assertEquals(1, web.getReloadInvocations());

		// "Open" targets the WebView's current page, the last pushed entry (/2), not PAGE, through
		// a chooser that wraps an ACTION_VIEW intent.
		assertEquals("http://m.site.example/2", viewed(share(a, R.id.bt_open)).getDataString());
		// Weibo sharing loads the share page in the same WebView, with the current URL
		// percent-encoded as its url parameter.
		share(a, R.id.bt_weibo);
		assertTrue(web.getLastLoadedUrl().startsWith("http://service.weibo.com/share/share.php"
				+ "?url=http%3A%2F%2Fm.site.example%2F2&"));
		// Cancel starts no activity, so share returns null; the dialog must still be closed.
		assertNull(share(a, R.id.bt_cancel));

		ImageView star = (ImageView) a.findViewById(R.id.result_favourited);
		assertEquals(View.VISIBLE, star.getVisibility());
		// Each click flips the stored flag: 1 to 0 with the unfavourited drawable, then back to 1.
		star.performClick();
		assertEquals(0, Dao.getMyFavouriteEntityByUrl(app(), PAGE).getFavourited());
		assertEquals(R.drawable.unfavourited, shadowOf(star.getDrawable()).getCreatedFromResId());
		star.performClick();
		assertEquals(1, Dao.getMyFavouriteEntityByUrl(app(), PAGE).getFavourited());

		a.findViewById(R.id.hc_back).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void failureUrlMediaLinksAndOtherSchemes() throws Exception {
		// A URL whose path is failure.jsp is swapped for Config.getFailureUrl(). Its star is
		// INVISIBLE (it keeps its layout space) rather than GONE.
		ResultActivity a = open(ResultActivity.class, "http://m.vendor.example/scan/failure.jsp");
		assertEquals(Config.getFailureUrl(), web(a).getLastLoadedUrl());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.result_favourited).getVisibility());
		// A non-http scheme such as ftp ends up as about:blank.
		assertEquals("about:blank", web(open(ResultActivity.class, "ftp://m.site.example/a"))
				.getLastLoadedUrl());

		String video = "http://m.site.example/v.mp4";
		ShadowWebView page = web(open(ResultActivity.class, video));
		// A .mp4 link is never loaded in the WebView; it goes straight to a viewer chooser.
		assertNull(page.getLastLoadedUrl());
		assertEquals(video, viewed(nextStarted()).getDataString());
		// The client must claim the same media URL (return true) and again start a chooser without
		// loading it; a null view is enough for this path.
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(null, video));
		assertNull(page.getLastLoadedUrl());
		assertEquals(video, viewed(nextStarted()).getDataString());
		String audio = "http://m.site.example/a.mp3";
		assertNull(web(open(ResultActivity.class, audio)).getLastLoadedUrl());
		Intent play = viewed(nextStarted());
		assertEquals(audio, play.getDataString());
		assertEquals("audio/*", play.getType());
	}

	@Test
	public void pageObjectDialsAndOpensMorePageAndScanScreen() throws Exception {
		ResultActivity a = open(ResultActivity.class, PAGE);
		// "annbei" is the name the page object is registered under for the page's scripts.
		Object annbei = web(a).getJavascriptInterface("annbei");

		// openDial yields ACTION_DIAL with a tel: URI, so it opens the dialer rather than placing
		// a call.
		call(annbei, "openDial", "10086");
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());

		call(annbei, "openMore");
		Intent more = nextStarted();
		assertEquals(WebviewActivity.class.getName(), more.getComponent().getClassName());
		// openMore opens WebviewActivity with Config.getCallUrl(Config.URL_MORE) in its "url"
		// extra.
		assertEquals(Config.getCallUrl(Config.URL_MORE), more.getStringExtra("url"));

		call(annbei, "openCamera");
		assertEquals(CaptureActivity.class.getName(), nextStarted().getComponent().getClassName());
		// openCamera starts the scan screen and finishes this result screen.
		assertTrue(a.isFinishing());
	}

	@Test
	public void helpOpensInWebPageScreenWithoutHeaderAndShare() throws Exception {
		CaptureActivity scan = Robolectric.setupActivity(CaptureActivity.class);
		scan.findViewById(R.id.mc_help).performClick();
		Intent help = nextStarted();
		assertEquals(WebviewActivity.class.getName(), help.getComponent().getClassName());

		// The intent from the help button is fed back in to build the help screen as it would
		// start; it must hide the header and keep the share button's space but not show it.
		WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, help).setup().get();
		assertEquals(Config.getNewHelpUrl(), web(page).getLastLoadedUrl());
		assertEquals(View.GONE, page.findViewById(R.id.top_head).getVisibility());
		assertEquals(View.INVISIBLE, page.findViewById(R.id.mc_fenx).getVisibility());
	}

	private static <T extends ResultActivity> T open(Class<T> c, String url) {
		// setup() carries the activity through create, start and resume, so the WebView has
		// already been told to load when the test reads it.
		return Robolectric.buildActivity(c, new Intent(app(), c).putExtra("url", url)).setup()
				.get();
	}

	private static ShadowWebView web(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.webview));
	}

	/**
	 * Opens the share dialog, clicks one of its buttons and requires the dialog to be closed.
	 * Returns the next activity intent the application saw, or null when none was started.
	 */
	private static Intent share(ResultActivity a, int button) {
		a.findViewById(R.id.mc_fenx).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(button).performClick();
		assertFalse(dialog.isShowing());
		return shadowOf(app()).getNextStartedActivity();
	}

	/**
	 * Fails unless the intent is a chooser whose EXTRA_INTENT is an ACTION_VIEW; returns that
	 * inner intent.
	 */
	private static Intent viewed(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		return view;
	}

	private static void call(Object page, String name, Object... args) throws Exception {
		// Matches on name only, so every declared overload with that name is invoked with the same
		// args. Each must carry @JavascriptInterface, because without it the page's scripts could
		// not reach the method.
		for (Method m : page.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				assertTrue(m.isAnnotationPresent(JavascriptInterface.class));
				// setAccessible lets non-public methods of the page object be invoked.
				m.setAccessible(true);
				m.invoke(page, args);
				// Drains the main looper so that work the method posted has run before the caller
				// checks started intents.
				ShadowLooper.idleMainLooper();
			}
		}
	}
}
