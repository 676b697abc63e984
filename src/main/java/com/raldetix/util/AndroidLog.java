/*
 * Writes debug and error lines under one tag through android.util.Log.
 */
package com.raldetix.util;

import android.util.Log;

/**
 * The log that HttpSocketConnectionLoader writes to, over android.util.Log.
 */
public class AndroidLog {
	private static final String TAG = "HttpSocket";

	public void d(String msg) {
		Log.d(TAG, msg);
	}

	public void e(String msg, Throwable e) {
		Log.e(TAG, msg, e);
	}
}
