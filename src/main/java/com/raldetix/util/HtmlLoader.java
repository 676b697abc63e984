/*
 * Reads a stream in full into memory and decodes it as text.
 */
package com.raldetix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an HTML asset into text.
 */
public class HtmlLoader {

	/**
	 * Reads the whole stream, closes it and decodes it with the given encoding.
	 */
	public static String read(InputStream is, String encoding) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The stream is read in 1 KB chunks until end of stream.
			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			return bos.toString(encoding);
		} finally {
			// The stream is closed even when a read fails.
			is.close();
		}
	}
}
