/*
 * Tests of Config's static URL helpers. They cover the parameters a first screen fills in, how
 * getParamUrl adds the common parameters only to the current server's URLs, how chgServer stores
 * the chosen host index for the next initParam, and what getCommonParam gives before initParam.
 */
package com.telrifen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import com.raldetix.core.CaptureActivity;
import com.telrifen.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ConfigTest extends AppTestBase {
	private static final String H = "http://m.photoservice.example/telrifen/";

	@Test
	public void firstScreenFillsParamsThatUrlsCarry() {
		Robolectric.setupActivity(CaptureActivity.class);
		assertEquals("telrifen-1.0", Config.VER);
		// SR must be two runs of digits joined by an underscore.
		assertTrue(Config.SR, Config.SR.matches("\\d+_\\d+"));
		assertEquals("http://m.scanbackend.example/telrifen!version?" + Config.getCommonParam(),
				Config.getConfigUrl(Config.URL_VERSION));
		assertTrue(Config.getCommonParam().contains("&ver=telrifen-1.0&sr=" + Config.SR + "&"));
		// An absolute URL passes through getCallUrl unchanged.
		assertEquals("https://a/b", Config.getCallUrl("https://a/b"));
		assertEquals(H + "Android/Android_more.html", Config.getNewHelpUrl());
		assertEquals(H + "android/topshow.txt", Config.getWelcomeUrl());
		assertEquals(H + "android/failure.html", Config.getFailureUrl());
		// Type 9 maps to the same page as getFailureUrl().
		assertEquals(H + "android/failure.html", Config.getUrlByType(9));
		assertEquals("http://m.scanbackend.example/yipai/x", Config.getLinkUrl("/x"));
	}

	@Test
	public void paramUrlAddsParamsToServerUrlsOnly() {
		Config.initParam(Robolectric.setupActivity(Activity.class));
		String p = Config.getCommonParam(), s = Config.SERVER_HOST + "telrifen!home";
		// Both null and "" give about:blank.
		assertEquals("about:blank", Config.getParamUrl(null));
		assertEquals("about:blank", Config.getParamUrl(""));
		assertEquals(s + "?" + p, Config.getParamUrl(s));
		// With an existing query the parameters follow "&"; without one they follow "?".
		assertEquals(s + "?a=1&" + p, Config.getParamUrl(s + "?a=1"));
		// A URL outside SERVER_HOST gets no parameters.
		assertEquals("http://other.example/x", Config.getParamUrl("http://other.example/x"));
	}

	@Test
	public void chgServerSavesIndexForNextStart() {
		Config.SERVER_HOST_LIST = new String[] { "http://a/", "http://b/" };
		Activity a = Robolectric.setupActivity(Activity.class);
		SharedPreferences prefs = a.getSharedPreferences("telrifen", 0);
		prefs.edit().putInt("server_id", 5).commit();
		Config.initParam(a);
		// A stored index of 5 lies outside the two-entry list, so initParam falls back to index 0.
		assertEquals("http://a/", Config.SERVER_HOST);
		prefs.edit().clear().commit();
		Config.chgServer(a, 2);
		Config.chgServer(a, 0);
		// Neither the out-of-range index 2 nor index 0 leaves a "server_id" entry after the clear.
		assertFalse(prefs.contains("server_id"));
		Config.chgServer(a, 1);
		assertEquals("http://b/", Config.SERVER_HOST);
		Config.SERVER_HOST = null;
		Config.SERVER_CURRENT = 0;
		Config.initParam(a);
		assertEquals("http://b/", Config.SERVER_HOST);
	}

	@Test
	public void commonParamBeforeInitParamLeavesNullsEmpty() {
		// Before initParam, the unset values show as empty strings (ver=, sr=, tm=, userid=)
		// rather than failing.
		String p = Config.getCommonParam();
		assertTrue(p, p.startsWith("m=android&model="));
		assertTrue(p, p.contains("&cid=telrifen&ver=&sr=&uid="));
		assertTrue(p, p.endsWith("&tm=&userid="));
	}
}
