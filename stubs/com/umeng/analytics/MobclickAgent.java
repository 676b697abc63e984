/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent), which no registry
 * reached here serves. It sends nothing anywhere: it only logs the screen sessions the app reports.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onResume(Context context) {
		Log.d(TAG, "session start: " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "session end: " + context.getClass().getName());
	}
}
