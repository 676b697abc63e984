/*
 * Wraps HttpURLConnection for the app's blocking HTTP calls: plain GET or POST that returns the
 * body as bytes or a string, a multipart upload of one in-memory file, and a download streamed to
 * a file path. Each request gets the 10 s connect timeout, the 20 s read timeout and the device
 * User-Agent, either from setCommonHead or from an inline copy of it in callUrl(String). Failures
 * never throw to the caller: they are logged and become a null or false result. Upload and
 * download also report progress and outcome as messages to an optional Handler. Every call blocks
 * until the response is read, so BaseActivity runs them on worker threads.
 */
package com.telrifen.http;

import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.telrifen.util.Config;
import com.telrifen.util.Constant;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class HttpUtil {
	private static final String TAG = "HttpUtil";
	/**
	 * Charset name used to encode POST bodies and multipart headers and to decode responses in
	 * getString; as a mutable static, changing it affects every later call.
	 */
	protected static String encode = "utf-8";
	public static String epparam;

	/**
	 * 获取url返回值
	 * 
	 * @param url
	 * @return
	 */
	public static String getUrl(String url) {
		// Null when the request fails or the status is not 200, because callUrl then returns null
		// and getString passes null through.
		return getString(callUrl(url, null, "GET"));
	}

	/**
	 * Post url返回值
	 * 
	 * @param url
	 * @param params
	 * @return
	 */
	public static String postUrl(String url, List<PostParam> params) {
		return getString(callUrl(url, params, "POST"));
	}

	/**
	 * 调用url，返回原始数据<br>
	 * GET参数附加在url后，POST参数另行传送
	 * 
	 * @param url
	 * @param params
	 * @param method
	 * @return
	 */
	public static byte[] callUrl(String url, List<PostParam> params,
			String method) {
		// Declared outside the try so the catch block can disconnect a connection that was opened
		// before the failure.
		HttpURLConnection http = null;
		try {
			String curl = url;
			// GET parameters join the query string with '&' if the URL already has a '?' after its
			// first character, else with '?'; e.g. "a/b?x=1" becomes "a/b?x=1&" followed by the
			// encoded params.
			if ("GET".equals(method) && params != null && params.size() > 0) {// 参数附加在URL中
				curl += (url.indexOf("?") > 0 ? "&" : "?")
						+ PostParam.getParams(params);
			}
			URL netUrl = new URL(curl);
			http = (HttpURLConnection) netUrl.openConnection();
			setCommonHead(http);

			http.setRequestMethod(method);
			Log.d(TAG, method + ": " + curl);
			// For POST the same encoded parameter string is written as the body in the charset
			// held by encode; setDoOutput has to be set before getOutputStream is called.
			if ("POST".equals(method) && params != null && params.size() > 0) {// 参数提交
				String param = PostParam.getParams(params);

				Log.d(TAG, "param: " + param);
				http.setDoOutput(true);
				OutputStream os = http.getOutputStream();
				os.write(param.getBytes(encode));
				os.flush();
				os.close();
			}

			// Only status 200 counts as success; any other code, including other 2xx codes, falls
			// through to the warning and a null result.
			if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = http.getInputStream();
				byte[] buf = new byte[1024];
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Copies the stream in 1 KB chunks until read returns -1, so a body of any length
				// is collected; an empty body gives an empty array, not null.
				while (true) {
					int len = is.read(buf);
					if (len == -1)
						break;
					bos.write(buf, 0, len);
				}
				is.close();
				bos.close();
				Log.d(TAG, "response: length-" + bos.size() + "\n");

				return bos.toByteArray();
			}
			Log.w(TAG, "http responseCode: " + http.getResponseCode() + "-"
					+ http.getResponseMessage() + "  url:" + url);
			http.disconnect();
		} catch (Exception e) {
			Log.e(TAG, "callUrl: " + url + ", " + e.getClass().getName() + ":"
					+ e.getMessage());
			if (http != null)
				http.disconnect();
		}
		return null;
	}

	/**
	 * 上传文件
	 * 
	 * @param url
	 * @param params
	 * @param file
	 * @param handler
	 * @return
	 */
	public static byte[] uploadUrl(String url, List<PostParam> params,
			PostParam file, Handler handler) {
		// Stays null unless a 200 response is fully read. Messages go out in a fixed order:
		// HTTP_STARTING, then HTTP_UPLOADING with arg1 = bytes written and arg2 = total, then
		// HTTP_WAITING, then HTTP_RECEIVEING per chunk, and finally HTTP_SUCCESS or HTTP_ERROR.
		byte[] ret = null;
		HttpURLConnection http = null;
		try {
			if (handler != null)
				handler.sendEmptyMessage(Constant.HTTP_STARTING);
			http = (HttpURLConnection) new URL(url).openConnection();
			setCommonHead(http);

			http.setRequestMethod("POST");
			Log.d(TAG, "upload: " + url);

			// Chunked streaming sends the body in 1 KB chunks as it is written instead of
			// buffering the whole request in memory.
			http.setChunkedStreamingMode(1024);
			http.setDoOutput(true);

			// 定义数据分隔符
			final String BOUNDARY = "---------------------3fl435kfo934k34j";
			// The body has three pieces: data1 holds one text part per param plus the file part's
			// headers, then come the raw file bytes, then data2 closes the boundary.
			StringBuilder sb = new StringBuilder();
			// 组装文本域
			if (params != null && params.size() > 0) {
				for (PostParam p : params) {
					// Each text part has a boundary line, a Content-Disposition header with the
					// encoded field name, a text/plain header, a blank line and then the value.
					// Only names and the file name go through encode; text values are appended as
					// they are.
					sb.append("--")
							.append(BOUNDARY)
							.append("\r\n")
							.append("Content-Disposition: form-data; name=\"")
							.append(encode(p.getName()))
							.append("\"\r\n")
							.append("Content-Type: text/plain; charset=utf-8\r\n\r\n")
							.append(p.getValue())
							.append("\r\n");
				}
			}
			// 组装数据域
			sb.append("--")
					.append(BOUNDARY)
					.append("\r\n")
					.append("Content-Disposition: form-data; name=\"")
					.append(encode(file.getName()))
					.append("\"; filename=\"")
					.append(encode(file.getValue()))
					.append("\"\r\n")
					.append("Content-Type: application/octet-stream; charset=utf-8\r\n\r\n");

			// 组装约束串
			byte[] data1 = sb.toString().getBytes(encode);
			// data2 starts with the CRLF that ends the file bytes, followed by the closing
			// delimiter, which is the boundary with a trailing "--".
			byte[] data2 = new StringBuilder("\r\n--").append(BOUNDARY)
					.append("--\r\n\r\n").toString().getBytes(encode);

			// 计算总长度
			int totallen = data1.length + file.getData().length + data2.length;

			// totallen is the exact byte count of data1 plus the file plus data2, e.g. 300 + 5000
			// + 50 = 5350. It is sent as Content-Length and as arg2 of every upload progress
			// message.
			http.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + BOUNDARY);
			http.setRequestProperty("Content-Length", String.valueOf(totallen));
			// getOutputStream makes the connection, so every request header must be set before
			// this line.
			OutputStream os = http.getOutputStream();// 此处连接
			if (handler != null)
				handler.sendMessage(handler.obtainMessage(
						Constant.HTTP_UPLOADING, 0, totallen));

			os.write(data1);
			if (handler != null)
				handler.sendMessage(handler.obtainMessage(
						Constant.HTTP_UPLOADING, data1.length, totallen));
			int len = 0, nn;
			byte[] data = file.getData();
			// Writes the file in pieces of at most 1024 bytes, with one progress message per
			// piece; e.g. 2500 bytes go as 1024, 1024 and 452, reporting data1.length plus 1024,
			// 2048 and 2500.
			while (len < data.length) {
				if (data.length - len > 1024) {
					nn = 1024;
				} else {
					nn = data.length - len;
				}
				os.write(data, len, nn);
				// len advances in both branches: inside the message arguments when a handler
				// exists, otherwise on its own. Without either increment the loop would never end.
				if (handler != null)
					handler.sendMessage(handler.obtainMessage(
							Constant.HTTP_UPLOADING, data1.length
									+ (len += nn), totallen));
				else
					len += nn;
			}

			os.write(data2);
			if (handler != null)
				handler.sendMessage(handler.obtainMessage(
						Constant.HTTP_UPLOADING, totallen, totallen));
			os.flush();
			os.close();
			// HTTP_WAITING marks the end of the request body; getResponseCode below then blocks
			// until the server answers.
			if (handler != null)
				handler.sendEmptyMessage(Constant.HTTP_WAITING);

			if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// totallen is reused for the response size; it is -1 when the response has no
				// Content-Length, and receivers get that -1 as arg2.
				totallen = http.getHeaderFieldInt("Content-Length", -1);
				if (handler != null)
					handler.sendMessage(handler.obtainMessage(
							Constant.HTTP_RECEIVEING, 0, totallen));
				InputStream is = http.getInputStream();
				byte[] buf = new byte[1024];
				ByteArrayOutputStream bos;
				// The buffer is presized to the announced length when it is known, to avoid
				// regrowth; otherwise it starts at 1 KB.
				if (totallen > 0) {
					bos = new ByteArrayOutputStream(totallen);
				} else {
					bos = new ByteArrayOutputStream(1024);
				}
				len = 0;
				while (true) {
					nn = is.read(buf);
					if (nn == -1)
						break;
					bos.write(buf, 0, nn);
					len += nn;
					if (handler != null)
						handler.sendMessage(handler.obtainMessage(
								Constant.HTTP_RECEIVEING, len, totallen));
				}
				is.close();
				bos.close();

				Log.d(TAG, "response: " + bos.size() + "\n");

				ret = bos.toByteArray();
				if (handler != null)
					handler.sendMessage(handler.obtainMessage(
							Constant.HTTP_SUCCESS, ret));
				return ret;
			}
			Log.w(TAG,
					"http responseCode: " + http.getResponseCode() + "-"
							+ http.getResponseMessage() + "  url:" + url);
			// On a non-200 status, obj carries the server's status message.
			if (handler != null)
				handler.sendMessage(handler.obtainMessage(
						Constant.HTTP_ERROR, http.getResponseCode(), 0,
						http.getResponseMessage()));
			http.disconnect();
		} catch (Exception e) {
			Log.e(TAG, "uploadUrl: " + url, e);
			if (http != null)
				http.disconnect();
			if (handler != null)
				handler.sendMessage(handler.obtainMessage(
						Constant.HTTP_ERROR, -1, 0, e.getMessage()));
		}
		// ret stays null on failure. HTTP_ERROR carries the response code in arg1, or -1 after
		// an exception.
		return ret;
	}

	/**
	 * 下载文件
	 * 
	 * @param url
	 *            文件地址
	 * @param filePath
	 *            文件保存的路径
	 */
	public static boolean downloadFile(String url, String filePath,
			Handler handler) {
		boolean ret = false;
		HttpURLConnection http = null;
		FileOutputStream fos = null;
		try {
			URL netUrl = new URL(url);
			http = (HttpURLConnection) netUrl.openConnection();
			setCommonHead(http);
			http.setRequestMethod("GET");
			Log.d(TAG, "download: " + url);
			if (handler != null)
				handler.sendEmptyMessage(Constant.DOWNFILE_CONNECTING);
			if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// getContentLength is -1 when the length is unknown, so progress receivers can get
				// -1 as the maximum.
				int totallen = http.getContentLength();
				if (handler != null)
					handler.sendMessage(handler.obtainMessage(
							Constant.DOWNFILE_DOWNLOADING, 0, totallen));
				InputStream is = http.getInputStream();
				byte[] buf = new byte[1024];
				// The file is opened only after a 200 status, so a failing status never creates or
				// truncates filePath; an existing file at that path is overwritten.
				fos = new FileOutputStream(filePath);
				int len = 0, nn;
				while (true) {
					nn = is.read(buf);
					if (nn == -1)
						break;
					fos.write(buf, 0, nn);
					len += nn;
					if (handler != null)
						handler.sendMessage(handler.obtainMessage(
								Constant.DOWNFILE_DOWNLOADING, len, totallen));
				}
				is.close();
				fos.close();

				Log.d(TAG, "file length: " + len + "\n");
				// true is returned only after the whole body is written to filePath.
				// DOWNFILE_SUCCESS carries the path, and DOWNFILE_ERROR carries the code or -1.
				ret = true;
				if (handler != null)
					handler.sendMessage(handler.obtainMessage(
							Constant.DOWNFILE_SUCCESS, filePath));
				return ret;
			}
			Log.w(TAG,
					"http responseCode: " + http.getResponseCode() + "-"
							+ http.getResponseMessage() + "  url:" + url);
			if (handler != null)
				handler.sendMessage(handler.obtainMessage(
						Constant.DOWNFILE_ERROR, http.getResponseCode(), 0,
						http.getResponseMessage()));
			http.disconnect();
		} catch (Exception e) {
			Log.e(TAG, "downloadFile: " + filePath + ", url: " + url, e);
			if (http != null)
				http.disconnect();
			// Only the stream is closed here; bytes already written stay at filePath.
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ce) {
				}
			}
			if (handler != null)
				handler.sendMessage(handler.obtainMessage(
						Constant.DOWNFILE_ERROR, -1, 0, e.getMessage()));
		}
		return ret;
	}

	/**
	 * Sets the shared timeouts and a User-Agent built from brand, device, display, model, release
	 * and SDK in android.os.Build. It must run before any call that opens the connection.
	 */
	private static void setCommonHead(HttpURLConnection http) {
		http.setConnectTimeout(10000);
		http.setReadTimeout(20000);
		http.setRequestProperty(
				"User-Agent",
				"Android [brand=" + android.os.Build.BRAND + "][device="
						+ android.os.Build.DEVICE + "][display="
						+ android.os.Build.DISPLAY + "][model="
						+ android.os.Build.MODEL + "][release="
						+ android.os.Build.VERSION.RELEASE + "][sdk="
						+ android.os.Build.VERSION.SDK + "]");
	}

	/**
	 * 获取编码处理后的字符串
	 * 
	 * @param value
	 * @return
	 */
	public static String encode(String value) {
		return PostParam.encode(value);
	}

	/**
	 * 获取编码后的字符串
	 * 
	 * @param value
	 * @return
	 */
	public static String getString(byte[] value) {
		// Decodes with the charset held by encode; null input or an unsupported charset name
		// yields null.
		if (value != null) {
			try {
				return new String(value, encode);
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * 调用url，返回编码字符串
	 * 
	 * @param url
	 * @return
	 */
	public static String callUrl(String url) {
		HttpURLConnection http = null;
		try {
			// Unlike the three-argument callUrl, this overload appends Config's common parameters
			// through processUrl. Its body is decoded by ByteArrayOutputStream.toString, which
			// uses the platform default charset rather than encode.
			URL curl = new URL(processUrl(url));
			http = (HttpURLConnection) curl.openConnection();

			// 设置请求头
			http.setConnectTimeout(10000);
			http.setReadTimeout(20000);
			http.setRequestProperty(
					"User-Agent",
					"Android [brand=" + android.os.Build.BRAND + "][device="
							+ android.os.Build.DEVICE + "][display="
							+ android.os.Build.DISPLAY + "][model="
							+ android.os.Build.MODEL + "][release="
							+ android.os.Build.VERSION.RELEASE + "][sdk="
							+ android.os.Build.VERSION.SDK + "]");

			http.setRequestMethod("GET");
			Log.d("tang", "callUrl: " + url);

			if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = http.getInputStream();
				byte[] buf = new byte[1024];
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				while (true) {
					int len = is.read(buf);
					if (len == -1)
						break;
					bos.write(buf, 0, len);
				}
				is.close();
				bos.close();

				Log.d("tang","callUrl   result: "+bos.toString());
				return bos.toString();
				
			}
			Log.w(TAG, "http responseCode: " + http.getResponseCode() + "-"
					+ http.getResponseMessage() + "  url:" + url);
			http.disconnect();
		} catch (Exception e) {
			Log.e(TAG, "callUrl: " + url, e);
			if (http != null)
				http.disconnect();
		}
		return null;
	}

	/**
	 * 重新处理url<br>
	 * 链接后面附加公共参数
	 * 
	 * @param url
	 * @return
	 */
	public static String processUrl(String url) {
		// No separator is inserted here, so whatever getCommonParam returns is appended to url
		// exactly as it is.
		return url + Config.getCommonParam();
	}
}
