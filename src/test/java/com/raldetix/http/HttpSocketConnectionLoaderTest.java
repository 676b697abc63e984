/*
 * Drives HttpSocketConnectionLoader.submitFormFiles against an in-process HttpServer. It checks
 * the multipart request byte for byte, the headers and the order of listener callbacks. The server
 * handler stores the request and the body it read, and Recorder turns each callback into one
 * string in events. All assertions run right after submitFormFiles returns, so they rely on the
 * exchange and every callback having finished by then.
 */
package com.raldetix.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldetix.util.AndroidLog;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpSocketConnectionLoaderTest {
	private HttpServer server;
	private HttpExchange request;
	private byte[] sentBody;
	private byte[] reply;
	/**
	 * One entry per listener callback, in call order, such as "uploading 5130 2048 39".
	 */
	private final List<String> events = new ArrayList<String>();

	@After
	public void stop() {
		// Every test calls submit(), so server is always set when this runs.
		server.stop(0);
	}

	@Test
	public void sendsMultipartWithHeadersAndReportsInOrder() throws Exception {
		// 5000 bytes are enough to be sent in several progress steps; the test later requires at
		// least two uploading events.
		byte[] data = new byte[5000];
		Arrays.fill(data, (byte) 7);
		byte[] answer = new byte[3000];
		submit(200, answer, "/up?a=1&b=2", data);

		Headers headers = request.getRequestHeaders();
		// The boundary is taken from the Content-Type header and prefixed with "--" to make the
		// delimiter line.
		String b = "--" + headers.getFirst("Content-Type").replace("multipart/form-data; boundary=", "");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Builds the expected body: one part carrying form name, file name and type, the raw data,
		// then the closing delimiter with a trailing "--".
		body.write((b + "\r\nContent-Disposition: form-data; name=\"UploadFile\"; filename=\"p.jpeg\"\r\n"
				+ "Content-Type: image/jpeg\r\n\r\n").getBytes());
		body.write(data);
		body.write(("\r\n" + b + "--\r\n").getBytes());
		int size = body.size();
		assertEquals("/up?a=1&b=2", request.getRequestURI().toString());
		assertEquals("1305", headers.getFirst("type"));
		// Content-Length must equal the size of the body built here, which is also the size
		// startUpload reports.
		assertEquals(String.valueOf(size), headers.getFirst("Content-Length"));
		assertArrayEquals(body.toByteArray(), sentBody);

		assertEquals("startUpload " + size, events.get(0));
		int i = 1;
		// Walks the uploading events: each must report more bytes sent than the last, and its
		// percent must equal sent * 100 / size in integer division.
		for (int sent = 0; events.get(i).startsWith("uploading"); i++) {
			String[] e = events.get(i).split(" ");
			assertTrue(Integer.parseInt(e[2]) > sent);
			sent = Integer.parseInt(e[2]);
			assertEquals(size + " " + sent * 100 / size, e[1] + " " + e[3]);
		}
		assertTrue(i > 2);
		// The last progress event reports every byte sent at 100 percent.
		assertEquals("uploading " + size + " " + size + " 100", events.get(i - 1));
		assertEquals("uploadFilish", events.get(i));
		// The reply size 3000 comes from the Content-Length the server set from answer.length.
		assertEquals("startReceive 200 3000", events.get(i + 1));
		assertEquals("receiving 3000 3000 100", events.get(events.size() - 2));
		assertEquals("receiveFilish 3000", events.get(events.size() - 1));
		assertArrayEquals(answer, reply);
	}

	@Test
	public void statusOtherThan200GivesOneErrorAndNothingAfter() throws Exception {
		submit(500, "busy".getBytes(), "/up", new byte[10]);

		// A 500 reply still ends the upload normally, then gives exactly one onError with code 500
		// and no receive callbacks.
		assertEquals("uploadFilish", events.get(events.size() - 2));
		assertEquals("onError 500", events.get(events.size() - 1));
	}

	/**
	 * Starts a server that answers any path with the given status and bytes. It then submits one
	 * JPEG form file named UploadFile with the extra header type 1305.
	 */
	private void submit(int status, byte[] answer, String path, byte[] data) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			request = ex;
			sentBody = ex.getRequestBody().readAllBytes();
			ex.sendResponseHeaders(status, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		server.start();
		Header header = new SimpleHeader();
		header.add("type", "1305");
		FormFile file = new FormFile().setContentType("image/jpeg").setData(data).setFormName("UploadFile")
				.setFileName("p.jpeg");
		new HttpSocketConnectionLoader(new Recorder(), new AndroidLog()).submitFormFiles(
				"http://127.0.0.1:" + server.getAddress().getPort() + path, header, new FormFile[] { file });
	}

	/**
	 * Records each callback as text; progress() is ignored, and percents are cast to int, which
	 * drops any fraction.
	 */
	private class Recorder implements HttpConnectionListener {
		public void onError(Exception e, String simpleMessage, int code) {
			events.add("onError " + code);
		}

		public void progress(int percent) {
		}

		public void startUpload(HttpMessageHeader header, int size) {
			events.add("startUpload " + size);
		}

		public void uploading(int dataLength, int uploadingDataLen, float percent, int usedMillisecond) {
			events.add("uploading " + dataLength + " " + uploadingDataLen + " " + (int) percent);
		}

		public void uploadFilish() {
			events.add("uploadFilish");
		}

		public void startReceive(HttpMessageHeader header, int size) {
			events.add("startReceive " + header.getStatusCode() + " " + size);
		}

		public void receiving(int dataLength, int loadingDataLen, float percent, int usedMillisecond) {
			events.add("receiving " + dataLength + " " + loadingDataLen + " " + (int) percent);
		}

		public void receiveFilish(byte[] data, int size) {
			events.add("receiveFilish " + size);
			// Keeps the received body so the test can compare it with what the server sent.
			reply = data;
		}
	}
}
