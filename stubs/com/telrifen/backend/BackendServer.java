/*
 * Stand-in for the app's own backend server (m.scanbackend.example, m.photoservice.example,
 * m.newsportal.example), which can't be had here. It runs on the JDK's com.sun.net.httpserver on
 * this machine and serves what the app asks of it:
 *   GET  /telrifen!version     {"ver":...,"url":...} for the version and APK it is given
 *   GET  /telrifen.apk         that APK file
 *   POST /yipai/image.gateway  reads the multipart upload and answers {"url":...,"keyword":...}
 *                              worked out from the uploaded image
 *   GET  /news/list.html       {"url":[...]} from the list it is given
 * The app's fixed hosts reach it through Java's http.proxyHost/http.proxyPort, and
 * Config.URL_TAKEIMG is pointed at it directly.
 */
package com.telrifen.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BackendServer {
	private final HttpServer server;
	private volatile String version = "1.0";
	private volatile byte[] apk = new byte[0];
	private volatile List<String> news = new ArrayList<String>();

	/** Binds to 127.0.0.1 on the given port, 0 for any free one. */
	public BackendServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/telrifen!version", this::version);
		server.createContext("/telrifen.apk", ex -> send(ex, 200, apk));
		server.createContext("/yipai/image.gateway", this::image);
		server.createContext("/news/list.html", ex -> {
			StringBuilder list = new StringBuilder();
			for (String url : news) {
				list.append(list.length() == 0 ? "" : ",").append(quote(url));
			}
			send(ex, 200, "{\"url\":[" + list + "]}");
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The version that /telrifen!version offers, and the APK it leads to. */
	public void setVersion(String version, byte[] apk) {
		this.version = version;
		this.apk = apk;
	}

	public void setNews(List<String> urls) {
		news = new ArrayList<String>(urls);
	}

	public void stop() {
		server.stop(0);
	}

	private void version(HttpExchange ex) throws IOException {
		String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/telrifen.apk";
		send(ex, 200, "{\"ver\":" + quote(version) + ",\"url\":" + quote(url) + "}");
	}

	/**
	 * Finds the uploaded file in the multipart body and answers with a result page named after
	 * its size; a request without a file gets a reply without url.
	 */
	private void image(HttpExchange ex) throws IOException {
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int size = -1;
		if (type != null && type.contains("boundary=")) {
			String text = new String(body, StandardCharsets.ISO_8859_1);
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
			int part = text.indexOf("filename=\"");
			int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
			int end = start < 0 ? -1 : text.indexOf("\r\n" + boundary, start + 4);
			if (end > 0) {
				size = end - start - 4;
			}
		}
		if (size > 0) {
			String host = ex.getRequestHeaders().getFirst("Host");
			send(ex, 200, "{\"url\":" + quote("http://" + host + "/yipai/result.jsp?size=" + size)
					+ ",\"keyword\":" + quote("photo of " + size + " bytes") + "}");
		} else {
			send(ex, 200, "{\"error\":\"no picture\"}");
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void send(HttpExchange ex, int status, String json) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		send(ex, status, json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
