/*
 * Gives subclass screens shared behaviour: a static registry of live activities, loading, exit and
 * asset-HTML dialogs, a network check, and touch and focus styling listeners. It also has static
 * back, forward, stop and reload listeners, which all act on one shared static webview. Camera
 * pictures or bitmaps are resized, JPEG-compressed and handed to ScanPictureActivity when the
 * network is up. A barcode result opens WebviewActivity instead. Usage events are appended to
 * raldetix.log while recLog is true, each with the time since the previous event kept in the
 * static timeTag, and can be read back as one byte array or deleted.
 */
package com.raldetix.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldetix.util.HtmlLoader;
import com.raldetix.util.ImageUtil;
import com.telrifen.R;
import com.telrifen.http.PostParam;
import com.telrifen.ui.BaseActivity;
import com.telrifen.ui.WebviewActivity;
import com.telrifen.util.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class RaldetixBaseActivity extends BaseActivity {
	private static final String TAG = "RaldetixBaseActivity";
	/**
	 * A 4x5 ColorMatrix in row order: each of red, green and blue is doubled and offset by 2, and
	 * alpha is unchanged, so a pressed button looks brighter.
	 */
	public static final float[] BT_SELECTED = new float[] { 2, 0, 0, 0, 2, 0,
			2, 0, 0, 2, 0, 0, 2, 0, // 改变亮度
			2, 0, 0, 0, 1, 0, };

	/**
	 * The identity matrix, which restores the drawable's own colours on release.
	 */
	public static final float[] BT_NOT_SELECTED = new float[] { 1, 0, 0, 0, 0,
			0, 1, 0, 0, 0, 0, 0, 1, 0, // 还原亮度
			0, 0, 0, 0, 1, 0, };
	public static boolean connected = false;

	/**
	 * onCreate adds each subclass instance and onDestroy removes it, so killMyProcess can finish
	 * every screen still alive.
	 */
	public static List<Activity> activityList = new ArrayList<Activity>();

	public static int screenWidth = 0;
	public static int screenHeight = 0;

	/**
	 * The only id that onCreateDialog handles; showMyDialog is the intended way to show it.
	 */
	protected static final int LOADING_DIALOG_ID = 0x1234;

	public String auto;
	protected boolean takePic = false;
	protected boolean showDialog = false;
	protected boolean loading = false;
	protected boolean loadingFinish = false;
	protected Handler handler = new Handler();
	/**
	 * Shared by every instance and read by the static web listeners, so a subclass must assign it
	 * before any of those buttons is clicked.
	 */
	protected static WebView webview;
	protected static TelephonyManager tm;
	protected static final String ENCODING = "UTF-8";

	// 数据采集
	protected static boolean recLog = false;
	/**
	 * Time of the last logged event, in milliseconds. addRaldetixLog writes the time elapsed since
	 * this value and then resets it.
	 */
	protected static long timeTag = 0; // 操作间隔时间

	/**
	 * 重写onCreate()方法,加入退出时要删除的Activity列表
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityList.add(this);
	}

	/**
	 * The argument is an asset path, not a caption. Its HTML is shown in a scrolling TextView
	 * inside a dialog whose only button dismisses it.
	 */
	protected void setDialogView(String title) {
		RelativeLayout rl = new RelativeLayout(this);
		LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.FILL_PARENT);
		rl.setLayoutParams(layout);

		ScrollView scroller = new ScrollView(this);
		TextView tv = new TextView(this);
		tv.setAutoLinkMask(Linkify.ALL);
		scroller.addView(tv);
		scroller.setPadding(2, 0, 2, 0);
		RelativeLayout.LayoutParams sparam = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		sparam.leftMargin = 15;
		sparam.rightMargin = 15;
		sparam.topMargin = 15;
		rl.addView(scroller, sparam);

		String note = "";
		// If the asset cannot be opened or read, note stays empty and the dialog still appears,
		// with no text.
		try {
			InputStream is = getAssets().open(title);
			note = HtmlLoader.read(is, ENCODING);
		} catch (IOException e) {
		}
		tv.setText(Html.fromHtml(note));

		AlertDialog dialog = new AlertDialog.Builder(this).setView(rl)
				.setNegativeButton(R.string.retur,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialogI,
									int which) {
								dialogI.cancel();
							}
						}).create();

		dialog.show();
	}

	/**
	 * Any id other than LOADING_DIALOG_ID returns null, so no dialog is created for it.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case LOADING_DIALOG_ID:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.txt_loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			dialog = progressDialog;
			break;
		}
		return dialog;
	}

	protected void showMyDialog(int id) {
		// The flag is set before showDialog so subclasses can tell that a dialog was requested.
		showDialog = true;
		showDialog(id);
	}

	/**
	 * 重写onDestroy方法，删除列表中的Activity
	 */
	protected void onDestroy() {
		super.onDestroy();
		activityList.remove(this);
	}

	/**
	 * 判断网络是否打开
	 */
	public boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null active network counts as offline, so the check never throws when no network
		// exists.
		return info != null && info.isConnected();
	}

	/**
	 * 拍照后保存图片信息并且退出相机,进入loading
	 */
	protected Camera.PictureCallback callback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Log.i(TAG, "RaldetixBaseActivity--->PictureCallback");
			// takePic records that a picture arrived before the bytes go to storeAndExit, together
			// with the auto field.
			takePic = true;
			storeAndExit(data, auto);
		}
	};

	private void storeAndExit(byte[] data, String auto) {
		System.gc();
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		// Offline, only the toast appears and no screen starts; online, timeTag resets so the next
		// log entry measures from the hand-off.
		if (info != null && info.isConnected()) {
			timeTag = System.currentTimeMillis();
			Intent i = new Intent(this, ScanPictureActivity.class);
			try {
				Bitmap originalBitmap;
				int pixel;
				// The raw camera bytes go to ImageUtil.reSizeAndRotate with 640 and 90.
				originalBitmap = ImageUtil.reSizeAndRotate(data, 640, 90);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				pixel = originalBitmap.getHeight() * originalBitmap.getWidth();
				Log.e(TAG, "RaldetixBaseActivity拍照像素大小--->"
						+ pixel);
				// Large bitmaps get quality 50, others 75. Example: 640x480 is 307200 pixels and
				// gets 75, while 640x853 is 545920 and gets 50.
				if (pixel > 350000) {
					originalBitmap.compress(Bitmap.CompressFormat.JPEG, 50,
							baos);
				} else {
					originalBitmap.compress(Bitmap.CompressFormat.JPEG, 75,
							baos);
				}
				i.putExtra("data", baos.toByteArray());
			} catch (OutOfMemoryError e) {
				// If resizing runs out of memory, the untouched camera bytes are sent instead.
				i.putExtra("data", data);
			}
			// "take" tells ScanPictureActivity the bytes came from the camera callback; it is set
			// outside the try, so it is present on both paths.
			i.putExtra("itakt", "take");
			startActivity(i);
		} else {
			Toast.makeText(RaldetixBaseActivity.this,
					R.string.network_connect_failed, Toast.LENGTH_LONG).show();
		}
		System.gc();
	}

	protected void storeAndExit(Bitmap b, String auto) {
		System.gc();
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		if (info != null && info.isConnected()) {
			timeTag = System.currentTimeMillis();
			Intent i = new Intent(this, ScanPictureActivity.class);
			try {
				Bitmap originalBitmap;
				int pixel;
				// Same flow as the byte-array version, but the bitmap is passed with 640 and 0
				// instead of 90.
				originalBitmap = ImageUtil.reSizeAndRotate(b, 640,0);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				pixel = originalBitmap.getHeight() * originalBitmap.getWidth();
				Log.e(TAG, "RaldetixBaseActivity拍照像素大小--->"
						+ pixel);

				if (pixel > 350000) {// 像素大于某值时压缩到一半
					originalBitmap.compress(Bitmap.CompressFormat.JPEG, 50,
							baos);
				} else {
					originalBitmap.compress(Bitmap.CompressFormat.JPEG, 75,
							baos);
				}
				i.putExtra("data", baos.toByteArray());
				// "zxing" is set inside the try, so after an OutOfMemoryError the activity still
				// starts but with neither the data nor the itakt extra.
				i.putExtra("itakt", "zxing");
			} catch (OutOfMemoryError e) {
			}
			startActivity(i);
		} else {
			Toast.makeText(RaldetixBaseActivity.this,
					R.string.network_connect_failed, Toast.LENGTH_LONG).show();
		}
		System.gc();
	}

	/**
	 * 根据条码结果跳转到webview
	 * 
	 * @param result
	 * @param activity
	 */
	public static void barStoreAndExit(String result, Activity activity) {
		// The barcode result is URL-encoded into the bc query parameter.
		Intent i = new Intent(activity, WebviewActivity.class);
		System.gc();
		// Static, so any Activity can use it; that activity launches the web view with the built
		// URL.
		String url = Config.getLinkUrl(Config.BAR_URL
				+ PostParam.encode(result));
		i.putExtra("url", url);
		Log.e(TAG, "条码上传地址url=" + url);
		activity.startActivity(i);
	}

	/**
	 * 获取本地mac地址
	 */
	public String getLocalMacAddress() {
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// Returns whatever the current WifiInfo reports.
		return info.getMacAddress();
	}

	/**
	 * 手机按钮按下时，背景颜色随之改变
	 */
	public OnTouchListener backOnTouchListener = new OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			// Only down and up change the colour, red while pressed and orange after; other
			// actions leave it as it is. Returning false lets click handling still run.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundColor(0xffff0000);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundColor(0xfffe4407);
			}
			return false;
		}
	};
	/**
	 * 手机按钮获取焦点时，背景颜色随之改变
	 */
	public OnFocusChangeListener backFocusChangeListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				v.setBackgroundColor(0xffff0000);
			} else {
				v.setBackgroundColor(0xfffe4407);
			}
		}
	};

	public static final OnTouchListener buttonOnTouchListener = new OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// The filter goes on the view's existing background drawable, so the view must
				// have one; a view without a background makes getBackground return null and this
				// line throws.
				v.getBackground().setColorFilter(new ColorMatrixColorFilter(
						BT_SELECTED));
				v.setBackgroundDrawable(v.getBackground());
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.getBackground().setColorFilter(new ColorMatrixColorFilter(
						BT_NOT_SELECTED));
				v.setBackgroundDrawable(v.getBackground());
			}
			return false;
		}
	};

	/**
	 * Per instance, it finishes its own screen; the static listeners below act on the shared
	 * webview instead.
	 */
	public OnClickListener wbackl = new OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	public static OnClickListener wback = new OnClickListener() {

		@Override
		public void onClick(View v) {
			webview.goBack();
		}
	};
	public static OnClickListener wforward = new OnClickListener() {

		@Override
		public void onClick(View v) {
			webview.goForward();
		}
	};
	public static OnClickListener wstopLoading = new OnClickListener() {

		@Override
		public void onClick(View v) {
			webview.stopLoading();
		}
	};
	public static OnClickListener wreload = new OnClickListener() {

		@Override
		public void onClick(View v) {
			webview.reload();
		}
	};

	/**
	 * 弹出退出对话框
	 * 
	 * @param c
	 */
	public void showExitAlert(Context c) {
		AlertDialog exitAlert = new AlertDialog.Builder(c).create();
		exitAlert.setTitle(R.string.exit_alert_title);
		exitAlert.setMessage(getString(R.string.exit_alert_message));
		exitAlert.setButton(getString(R.string.exit_alert_button_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		exitAlert.setButton2(getString(R.string.exit_alert_button_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		exitAlert.setIcon(android.R.drawable.ic_dialog_info);
		exitAlert.show();
	}

	public static void killMyProcess() {
		// finish only asks each activity to close; onDestroy later removes it from activityList.
		// The process itself is not killed.
		for (Activity a : activityList) {
			a.finish();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 根据手机的分辨率从 dip(像素) 的单位 转成为 px(像素)
	 */
	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel. Example: density 1.5 and 3 dp
		// gives 4.5 + 0.5 = 5 px.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dip(像素)
	 */
	public int px2dip(float pxValue) {
		final float scale = getResources().getDisplayMetrics().density;
		// Same rounding in reverse. Example: 100 px at density 1.5 gives 66.67 + 0.5, which
		// truncates to 67 dp.
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 数据采集记录
	 * 
	 */
	protected void addRaldetixLogTime() {
		// Type 2 with no message writes only the comma and elapsed milliseconds, and restarts the
		// interval.
		addRaldetixLog(2, null);
	}

	/**
	 * Appends one entry to raldetix.log. It writes to external storage when that is mounted and to
	 * app-private storage otherwise. Does nothing unless recLog is true.
	 */
	protected void addRaldetixLog(int tp, String msg) {
		if (!recLog)
			return;

		FileOutputStream fos = null;
		try {
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				File file = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ File.separator
						+ "raldetix.log");
				fos = new FileOutputStream(file, true);
			} else {
				fos = this.openFileOutput("raldetix.log", MODE_APPEND);
			}

			String ss = "";
			long t = System.currentTimeMillis();
			// The interval is written when there is no message or the type is 2; timeTag resets on
			// every call either way. Examples with 1500 ms elapsed: type 2 and null gives ",1500",
			// type 2 and "x" gives ",1500 x", type 0 and "x" gives " x".
			if (msg == null || msg.length() == 0 || tp == 2)
				ss = "," + (t - timeTag);
			timeTag = t;
			if (msg != null && msg.length() > 0)
				ss += " " + msg;
			// Type 1 starts a new line with the current date and time, written before the entry
			// text, so each type 1 event opens a dated record.
			if (tp == 1) {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				fos.write(("\r\n" + sdf.format(new Date()))
						.getBytes("utf-8"));
			}
			fos.write(ss.getBytes("utf-8"));

		} catch (Exception e) {
			Log.e(TAG, "write log file error");
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (Exception ee) {
			}
		}
	}

	/**
	 * Returns the private-storage log followed by the external one, joined by CRLF when both have
	 * content. A missing or unreadable file is skipped, so the result may be partial or empty.
	 */
	protected byte[] getRaldetixLogData() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		try {
			FileInputStream fis = this.openFileInput("raldetix.log");
			int len = 0;
			while ((len = fis.read(buf)) > 0)
				bos.write(buf, 0, len);
			fis.close();
		} catch (Exception e) {
		}

		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			try {
				File file = new File(Environment
						.getExternalStorageDirectory().getAbsolutePath()
						+ File.separator + "raldetix.log");
				if (file.exists()) {
					// The separator is added only when private data came first, so an
					// external-only log has no leading blank line.
					if (bos.size() > 0)
						bos.write("\r\n".getBytes());

					FileInputStream fis = new FileInputStream(file);
					int len = 0;
					while ((len = fis.read(buf)) > 0)
						bos.write(buf, 0, len);
					fis.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "read sdcard-raldetix.log error");
			}
		}

		return bos.toByteArray();
	}

	/**
	 * Clears both log locations, matching the two places that addRaldetixLog may write to.
	 */
	protected void deleteRaldetixLogData() {
		try {
			// Failures in either deletion are ignored, so the call never throws, and a missing
			// file counts as already cleared.
			deleteFile("raldetix.log");
		} catch (Exception e) {
		}
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			try {
				File file = new File(Environment
						.getExternalStorageDirectory().getAbsolutePath()
						+ File.separator + "raldetix.log");
				if (file.exists())
					file.delete();
			} catch (Exception e) {
				Log.e(TAG, "delete sdcard-raldetix.log error");
			}
		}
	}
}
