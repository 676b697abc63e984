/*
 * Holds a request parameter, which is either a plain field or a file. The two-argument constructor
 * leaves data null, and that null is what marks a plain field. getParams joins a list into a
 * URL-encoded query string and uses only the names and values, so a file contributes name=fileName
 * and its bytes are left out.
 */
package com.telrifen.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * A request parameter: a form field (name and value), or a file (name, its file name as the value,
 * and its bytes as the data).
 */
public class PostParam {
	private String name;
	private String value;
	private byte[] data;

	public PostParam(String name, String value) {
		this(name, value, null);
	}

	public PostParam(String name, String fileName, byte[] data) {
		this.name = name;
		this.value = fileName;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * UTF-8 URL encoding; null comes out empty.
	 */
	public static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			// Form encoding: "a b&c" becomes "a+b%26c".
			return URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			// If the charset can't be found, the value is returned as it was, unencoded.
			return value;
		}
	}

	/**
	 * Joins the parameters as encoded name=value pairs separated by &amp;.
	 */
	public static String getParams(List<PostParam> params) {
		StringBuilder sb = new StringBuilder();
		for (PostParam p : params) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// A null value gives "name=". An empty list gives "".
			sb.append(encode(p.getName())).append('=').append(encode(p.getValue()));
		}
		return sb.toString();
	}
}
