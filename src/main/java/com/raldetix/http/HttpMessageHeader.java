/*
 * Holds an HTTP start line and its fields, written out with toBytes and parsed from a stream with
 * read. It extends SimpleHeader, so the fields keep their order and get matches names ignoring
 * case. read takes the stream one byte at a time and stops right after the empty line, so the
 * caller can read the body from the same stream.
 */
package com.raldetix.http;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The start line of an HTTP request or response and its header fields.
 */
public class HttpMessageHeader extends SimpleHeader {
	private final String startLine;

	public HttpMessageHeader(String startLine) {
		this.startLine = startLine;
	}

	public String getStartLine() {
		return startLine;
	}

	/** The status code of a response's start line ("HTTP/1.1 200 OK" gives 200), or -1. */
	public int getStatusCode() {
		// The start line is split on single spaces. "HTTP/1.0 404 Not Found" gives 404. A line
		// with no second part or a part that isn't a number throws a RuntimeException, which
		// becomes -1.
		String[] parts = startLine.split(" ");
		try {
			return Integer.parseInt(parts[1]);
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** The Content-Length field, or -1 when there is none. */
	public int getContentLength() {
		String v = get("Content-Length");
		return v == null ? -1 : Integer.parseInt(v.trim());
	}

	/** The message head as it goes on the wire, ending with the empty line. */
	public byte[] toBytes() {
		// Every line ends in CRLF, and the final CRLF makes the empty line that ends the head.
		StringBuilder sb = new StringBuilder(startLine).append("\r\n");
		for (String[] f : getFields()) {
			sb.append(f[0]).append(": ").append(f[1]).append("\r\n");
		}
		return sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Reads a message head from the stream, up to and including its empty line. */
	public static HttpMessageHeader read(InputStream in) throws IOException {
		// The first line is the start line. The lines after it are fields, up to the empty line.
		HttpMessageHeader header = new HttpMessageHeader(readLine(in));
		String line;
		while ((line = readLine(in)).length() > 0) {
			int colon = line.indexOf(':');
			// A line with no colon, or with a colon at the start, has no name and is skipped.
			if (colon > 0) {
				header.add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		}
		return header;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		// Single-byte reads consume nothing past the line, so no body bytes are lost to buffering.
		while ((c = in.read()) != '\n') {
			if (c == -1) {
				throw new EOFException("connection closed in the message head");
			}
			// CR is dropped, so lines ending in CRLF and lines ending in a bare LF both parse.
			if (c != '\r') {
				line.write(c);
			}
		}
		// The bytes are decoded only once the line is complete, so multi-byte UTF-8 characters are
		// not split.
		return line.toString("utf-8");
	}
}
