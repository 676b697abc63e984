/*
 * Tests HttpUtil against the backend and a local server. The local server stores the request's
 * method, raw query, content type and body in got, and its User-Agent in ua, for comparison. The
 * handler on the main looper turns each Message into "what arg1 arg2" plus its obj, with byte
 * arrays shown as text. msgs() idles the looper first so every posted message is counted.
 */
package com.telrifen.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telrifen.AppTestBase;
import com.telrifen.util.Config;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HttpUtilTest extends AppTestBase {
	private HttpServer srv;
	/**
	 * Written on the server thread and read by the test thread.
	 */
	private volatile String got, ua;
	private final List<String> msgs = new ArrayList<String>();
	private final Handler h = new Handler(Looper.getMainLooper(), m -> msgs.add(m.what + " " + m.arg1 + " "
			+ m.arg2 + (m.obj == null ? "" : " " + (m.obj instanceof byte[] ? new String((byte[]) m.obj) : m.obj))));

	private String local() throws Exception {
		srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		srv.createContext("/", ex -> {
			ua = ex.getRequestHeaders().getFirst("User-Agent");
			got = ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
					+ ex.getRequestHeaders().getFirst("Content-Type") + "\n"
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("ok".getBytes());
			ex.close();
		});
		srv.start();
		// Exempts loopback from the backend proxy set by AppTestBase, so requests reach this
		// server directly.
		System.setProperty("http.nonProxyHosts", "127.0.0.1");
		return "http://127.0.0.1:" + srv.getAddress().getPort() + "/";
	}

	@After
	public void stopLocal() {
		if (srv != null)
			srv.stop(0);
	}

	private List<String> msgs() {
		shadowOf(Looper.getMainLooper()).idle();
		return msgs;
	}

	@Test
	public void versionCheckThenApkDownload() throws Exception {
		byte[] apk = { 1, 2, 3 };
		backend.setVersion("2.0", apk);
		Config.initParam(Robolectric.setupActivity(Activity.class));
		String json = HttpUtil.getUrl(Config.getConfigUrl(Config.URL_VERSION));
		// The call URL plus "?" must return the same version JSON as the config URL.
		assertEquals(json, HttpUtil.callUrl(Config.getCallUrl(Config.URL_VERSION) + "?"));
		File f = new File(app().getFilesDir(), "t.apk");
		assertTrue(HttpUtil.downloadFile(new JSONObject(json).getString("url"), f.getPath(), h));
		assertArrayEquals(apk, Files.readAllBytes(f.toPath()));
		// For the 3-byte APK: 1111 starts, 1112 reports bytes done and total (0 of 3, then 3 of
		// 3), and 1113 carries the saved path.
		assertEquals(Arrays.asList("1111 0 0", "1112 0 3", "1112 3 3", "1113 0 0 " + f), msgs());
	}

	@Test
	public void getAndPostSendTheirParams() throws Exception {
		String base = local();
		// "a b&c" must be form-encoded as a+b%26c, and a null value goes out as an empty "n=".
		List<PostParam> p = Arrays.asList(new PostParam("k", "a b&c"), new PostParam("n", null));
		assertEquals("ok", HttpUtil.getString(HttpUtil.callUrl(base + "?x=1", p, "GET")));
		// Parameters are appended to the existing query with "&".
		assertEquals("GET x=1&k=a+b%26c&n= null\n", got);
		assertEquals(Config.getUserAgent(), ua);
		assertEquals("ok", HttpUtil.postUrl(base, p));
		// POST puts the same encoded pairs in the body and has no query string.
		assertEquals("POST null application/x-www-form-urlencoded\nk=a+b%26c&n=", got);
	}

	@Test
	public void non200GivesNullAndDownloadError() {
		// The fake host is reached through the backend proxy, which answers /none with 404, so
		// getUrl gives null.
		assertNull(HttpUtil.getUrl("http://m.scanbackend.example/none"));
		File f = new File(app().getFilesDir(), "none");
		assertFalse(HttpUtil.downloadFile("http://m.scanbackend.example/none", f.getPath(), h));
		assertFalse(f.exists());
		// 1114 carries the status 404 and the reason text.
		assertEquals(Arrays.asList("1111 0 0", "1114 404 0 Not Found"), msgs());
	}

	@Test
	public void uploadSendsMultipartAndReportsProgress() throws Exception {
		// The upload uses this fixed boundary, as the Content-Type checked below shows.
		String b = "---------------------3fl435kfo934k34j", data = "x".repeat(2500);
		String head = "--" + b + "\r\nContent-Disposition: form-data; name=\"type\"\r\n"
				+ "Content-Type: text/plain; charset=utf-8\r\n\r\n1305\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"UploadFile\"; filename=\"a.jpg\"\r\n"
				+ "Content-Type: application/octet-stream; charset=utf-8\r\n\r\n";
		// The body ends with an extra CRLF after the closing delimiter.
		String body = head + data + "\r\n--" + b + "--\r\n\r\n";
		assertEquals("ok", HttpUtil.getString(HttpUtil.uploadUrl(local(),
				Arrays.asList(new PostParam("type", "1305")),
				new PostParam("UploadFile", "a.jpg", data.getBytes()), h)));
		assertEquals("POST null multipart/form-data; boundary=" + b + "\n" + body, got);
		// n is the byte count before the file data; t is the whole body.
		int n = head.length(), t = body.length();
		// Progress goes 0, then n after the text part and file header, then n plus 1024, 2048 and
		// 2500 as the 2500 data bytes go out in 1024-byte steps, then t. The reply follows: 0 of
		// 2, 2 of 2, and the text "ok".
		assertEquals(Arrays.asList("1101 0 0", "1102 0 " + t, "1102 " + n + " " + t,
				"1102 " + (n + 1024) + " " + t, "1102 " + (n + 2048) + " " + t,
				"1102 " + (n + 2500) + " " + t, "1102 " + t + " " + t, "1103 0 0", "1104 0 2",
				"1104 2 2", "1105 0 0 ok"), msgs());
	}
}
