/*
 * Sends files as one multipart/form-data POST over a raw Socket and reads the reply.
 * submitFormFiles builds the body with formBody, writes an HttpMessageHeader head, then writes the
 * body in slices, reporting each step to the HttpConnectionListener; it then parses the reply head
 * and reads the body. cancel may come from another thread: it sets the volatile flag and closes
 * the volatile socket, so a blocked connect or read throws, and fail keeps quiet once cancelled is
 * set. The socket is closed on every path.
 */
package com.raldetix.http;

import com.raldetix.util.AndroidLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Posts files as multipart/form-data over a plain socket and reads the reply, telling the listener
 * how far the upload and the reply have come.
 */
public class HttpSocketConnectionLoader {
	/**
	 * Written between the parts in formBody and named in the Content-Type, so the server can split
	 * the body.
	 */
	private static final String BOUNDARY = "----RaldetixFormBoundary7MA4YWxk";
	/**
	 * The body goes out in 1024-byte writes, one uploading callback each: a 2500-byte body reports
	 * 1024, 2048 and 2500. The reply is read with a buffer of the same size.
	 */
	private static final int SLICE = 1024;

	private final HttpConnectionListener listener;
	private final AndroidLog log;
	/**
	 * Written by the submitting thread and read by cancel on any other thread.
	 */
	private volatile Socket socket;
	private volatile boolean cancelled = false;

	public HttpSocketConnectionLoader(HttpConnectionListener listener, AndroidLog log) {
		this.listener = listener;
		this.log = log;
	}

	/**
	 * Sends the files to url with the header's fields, on the calling thread. A refused
	 * connection, an I/O error or a status other than 200 ends it with one onError; after cancel
	 * it ends without any further callback.
	 */
	public void submitFormFiles(String url, Header header, FormFile[] files) {
		try {
			URL u = new URL(url);
			// A URL without a port uses 80. getFile keeps the query, so the request path carries
			// it too.
			int port = u.getPort() == -1 ? 80 : u.getPort();
			String path = u.getFile().length() == 0 ? "/" : u.getFile();
			// The body is built in memory first, so Content-Length is known before anything is
			// sent.
			byte[] body = formBody(files);

			// HTTP/1.0 so that the reply is not chunked; Content-Length or the close ends it.
			HttpMessageHeader request = new HttpMessageHeader("POST " + path + " HTTP/1.0");
			// Host names the port only when it isn't 80.
			request.add("Host", port == 80 ? u.getHost() : u.getHost() + ":" + port);
			request.add("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			request.add("Content-Length", String.valueOf(body.length));
			request.add("Connection", "close");
			// The caller's fields are added after the defaults. They add to the defaults, and a
			// repeated name is sent twice.
			for (String[] f : header.getFields()) {
				request.add(f[0], f[1]);
			}

			Socket s = new Socket();
			// The socket is published before the cancelled flag is checked. A cancel before this
			// line leaves no socket to close, so the check catches it. A cancel after it finds the
			// socket and closes it, which makes connect or I/O throw.
			socket = s;
			if (cancelled) {
				s.close();
				return;
			}
			log.d("connect " + u.getHost() + ":" + port + path);
			// Connecting times out after 10 s. Each read then times out after 20 s, which surfaces
			// as an IOException.
			s.connect(new InetSocketAddress(u.getHost(), port), 10000);
			s.setSoTimeout(20000);

			listener.startUpload(request, body.length);
			long start = System.currentTimeMillis();
			OutputStream out = s.getOutputStream();
			out.write(request.toBytes());
			for (int sent = 0; sent < body.length;) {
				int n = Math.min(SLICE, body.length - sent);
				out.write(body, sent, n);
				sent += n;
				// The percent is the share of the body sent: 2048 of 2500 bytes gives 81.92.
				listener.uploading(body.length, sent, sent * 100f / body.length,
						(int) (System.currentTimeMillis() - start));
			}
			out.flush();
			listener.uploadFilish();

			InputStream in = s.getInputStream();
			HttpMessageHeader reply = HttpMessageHeader.read(in);
			int status = reply.getStatusCode();
			// Any status other than 200 ends the exchange with the start line as the exception
			// message and the status as the code. No receive callbacks follow.
			if (status != 200) {
				fail(new IOException(reply.getStartLine()), "http status " + status, status);
				return;
			}
			int length = reply.getContentLength();
			listener.startReceive(reply, length);
			start = System.currentTimeMillis();
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			byte[] buf = new byte[SLICE];
			int n;
			// With a Content-Length, reading stops once that many bytes have arrived or the stream
			// ends. With -1, it reads until the server closes, which the Connection: close field
			// asks for.
			while ((length < 0 || received.size() < length) && (n = in.read(buf)) != -1) {
				received.write(buf, 0, n);
				// With no length, the total is what has arrived so far.
				int total = length < 0 ? received.size() : length;
				listener.receiving(total, received.size(), received.size() * 100f / total,
						(int) (System.currentTimeMillis() - start));
			}
			listener.receiveFilish(received.toByteArray(), received.size());
		} catch (IOException e) {
			// This covers timeouts and the errors that a cancel's close causes. fail drops the
			// error when the exchange was cancelled.
			fail(e, "network error", -1);
		} finally {
			close();
		}
	}

	/** Closes the connection, so that a running submitFormFiles ends. */
	public void cancel() {
		// The flag is set before closing, so the error that the close causes is not reported.
		cancelled = true;
		close();
	}

	private void close() {
		Socket s = socket;
		if (s != null) {
			try {
				// An error while closing is ignored, since the connection is being dropped anyway.
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private void fail(Exception e, String message, int code) {
		if (!cancelled) {
			log.e(message, e);
			listener.onError(e, message, code);
		}
	}

	private static byte[] formBody(FormFile[] files) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Each part is a boundary line, then a Content-Disposition with the form name and file
		// name, then a Content-Type and an empty line, then the data and a CRLF. An empty array
		// gives only the closing boundary.
		for (FormFile f : files) {
			body.write(("--" + BOUNDARY + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + f.getFormName()
					+ "\"; filename=\"" + f.getFileName() + "\"\r\n"
					+ "Content-Type: " + f.getContentType() + "\r\n\r\n").getBytes("utf-8"));
			body.write(f.getData());
			body.write("\r\n".getBytes("utf-8"));
		}
		// The closing boundary carries a trailing "--" that ends the form.
		body.write(("--" + BOUNDARY + "--\r\n").getBytes("utf-8"));
		return body.toByteArray();
	}
}
