/*
 * Base activity class: it keeps a static list of live activities, toggles a bottom menu on the
 * Menu key, and opens help, scan and more screens through WebviewActivity or CaptureActivity. Its
 * work runs through one Handler whose callback is handleMessage. On the first onCreate in the
 * process it initialises Config and starts a background version check, trying each other
 * configured server in turn when the current one gives no answer. A newer version leads through
 * NEW_UPDATE to a confirm dialog, DLG_UPDATE to a background download with a progress dialog, and
 * DOWNFILE_SUCCESS to a package-name and signature check before the installer starts.
 */
package com.telrifen.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.raldetix.core.CaptureActivity;
import com.telrifen.R;
import com.telrifen.http.HttpUtil;
import com.telrifen.util.Config;
import com.telrifen.util.Constant;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class BaseActivity extends Activity implements View.OnClickListener,
		Handler.Callback {
	private static final String TAG = "BaseActivity";

	/** 扫一扫菜单 */
	protected View mc_scan;
	/** 更多菜单 */
	protected View mc_more;
	/** 帮助菜单 */
    protected View mc_help;

	/** 页面堆栈 */
	protected static List<Activity> activityList = new ArrayList<Activity>();

	/**
	 * Static, so Config initialisation and the update check run once per process, on the first
	 * activity created, not on every onCreate.
	 */
	private static boolean firstLoad = true;

	/**
	 * Bound to the looper of the thread that builds the activity, which is the main thread, so
	 * messages sent from the download and update-check threads run handleMessage on the UI thread.
	 */
	protected Handler handler = new Handler(this);

	/**
	 * updateUrl is static and shared by all instances. The progress dialog belongs to the activity
	 * that called runUpdate, whose handler the download progress reaches, and closes with it.
	 */
	private ProgressDialog dlgProg = null;
	private static String updateUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each instance is added before the first-load check, so the first activity is listed too;
		// onDestroy removes it.
		activityList.add(this);
		if (firstLoad) {
			firstLoad = false;
			// 参数初始化
			Config.initParam(this);
			// 检查更新
			chkUpdate();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activityList.remove(this);
		if (dlgProg != null) {
			dlgProg.dismiss();
			dlgProg = null;
		}
	}

	/**
	 * Has to run after setContentView, because findViewById searches the current layout; a layout
	 * without mc_help simply gets no listener.
	 */
	protected void findMenuView() {
		mc_help = findViewById(R.id.mc_help);
		if (mc_help != null) {
			mc_help.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.mc_help) {// 帮助
			openUrl(Config.getNewHelpUrl());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 菜单
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The Menu key shows the bottom menu if it is hidden and hides it if it is shown; the
			// event still goes to super afterwards.
			View bottom_menu = findViewById(R.id.bottom_menu);
			if (bottom_menu != null)
				bottom_menu.setVisibility(bottom_menu.getVisibility() == View.GONE ? View.VISIBLE
						: View.GONE);
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void startCamera() {
		startActivity(new Intent(this, CaptureActivity.class));
		// MainActivity and CaptureActivity stay on the stack; any other screen finishes itself so
		// the new screen takes its place.
		if (!(this instanceof MainActivity)
				&& !(this instanceof CaptureActivity))
			finish();
	}

	protected void openUrl(String url) {
		Intent intet = new Intent(this, WebviewActivity.class);
		intet.putExtra("url", url);
		startActivity(intet);
		if (!(this instanceof MainActivity)
				&& !(this instanceof CaptureActivity))
			finish();
	}

	/**
	 * 当前网络是否可用
	 * 
	 * @return
	 */
	protected boolean isNetConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = connectivityManager.getActiveNetworkInfo();
		Log.d(TAG, "net state: " + (net == null ? "null" : net.getTypeName()));

		// A null active network means there is no connection at all.
		return (net != null && net.isConnected());
	}

	@Override
	public boolean handleMessage(Message msg) {
		try {
			// what is checked against three independent groups (notices, dialog buttons, update
			// and download), so a value matches at most one branch in each group.
			int mi = msg.what;

			// 通知
			if (mi == Constant.OPEN_CAMERA) {
				startCamera();
			} else if (mi == Constant.OPEN_MORE) {
				openUrl(Config.getCallUrl(Config.URL_MORE));
			} else if (mi == Constant.NET_LOGINOK) {
				Toast.makeText(this, R.string.net_login_ok, Toast.LENGTH_LONG).show();
			} else if (mi == Constant.NET_LOGINERR) {
				Toast.makeText(this, R.string.net_login_err, Toast.LENGTH_LONG).show();
			} else if (mi == Constant.NET_TIMEOUT) {
				Toast.makeText(this, R.string.net_timeout, Toast.LENGTH_LONG)
						.show();
			} else if (mi == Constant.NET_NOCONNECT) {
				Toast.makeText(this, R.string.net_no_connected, Toast.LENGTH_LONG)
						.show();
			}

			// 取消窗口
			if (mi == Constant.DLG_CANCEL) {
				// For DLG_CANCEL, obj must be the Dialog to cancel.
				if (msg.obj != null)
					((Dialog) msg.obj).cancel();
			} else if (mi == Constant.DLG_EXIT) {
				finish();
			} else if (mi == Constant.DLG_UPDATE) {
				runUpdate();
			}

			// 应用程序升级
			if (mi == Constant.NEW_UPDATE) {
				// For NEW_UPDATE, obj is the download URL found by chkUpdate.
				updateUrl = (String) msg.obj;
				alertUpdate();
			}
			// 文件下载
			else if (mi == Constant.DOWNFILE_DOWNLOADING) {
				if (dlgProg != null) {
					// arg2 is the total length and arg1 the bytes received so far, as sent by
					// HttpUtil.downloadFile.
					dlgProg.setMax(msg.arg2);
					dlgProg.setProgress(msg.arg1);
				}
			} else if (mi == Constant.DOWNFILE_SUCCESS) {
				if (dlgProg != null) {
					dlgProg.cancel();
					dlgProg = null;
				}

				String apkPath = String.valueOf(msg.obj);
				// The APK is installed only if its package name equals this app's and its signing
				// certificates match the installed ones; otherwise the file is deleted and a
				// failure toast is shown.
				if (!hasSameSignature(apkPath)) {
					new File(apkPath).delete();
					Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show();
					return true;
				}

				// 启动安装
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse("file://" + msg.obj),
						"application/vnd.android.package-archive");
				startActivity(i);
				finish();
			} else if (mi == Constant.DOWNFILE_ERROR) {
				if (dlgProg != null) {
					dlgProg.cancel();
					dlgProg = null;
				}
				Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return true;
	}

	protected void alertExit() {
		AlertDialog myDialog = new AlertDialog.Builder(this).create();
		myDialog.setTitle(getString(R.string.prompt));
		myDialog.setMessage(getString(R.string.confirm_exit));
		// Each button sends its message when pressed: DLG_EXIT finishes the activity, and
		// DLG_CANCEL cancels the dialog passed as obj.
		myDialog.setButton(getString(android.R.string.ok),
				handler.obtainMessage(Constant.DLG_EXIT, myDialog));
		myDialog.setButton2(getString(android.R.string.cancel),
				handler.obtainMessage(Constant.DLG_CANCEL, myDialog));
		myDialog.setIcon(android.R.drawable.ic_dialog_info);

		myDialog.show();
	}

	private void alertUpdate() {
		// "Update now" sends DLG_UPDATE, which reaches runUpdate; "don't update" cancels the
		// dialog through DLG_CANCEL.
		AlertDialog myDialog = new AlertDialog.Builder(this).create();
		myDialog.setTitle(R.string.version_update);
		myDialog.setMessage(getString(R.string.ask_update));
		myDialog.setButton(getString(R.string.update_now),
				handler.obtainMessage(Constant.DLG_UPDATE, myDialog));
		myDialog.setButton2(getString(R.string.dont_update),
				handler.obtainMessage(Constant.DLG_CANCEL, myDialog));

		myDialog.show();
	}

	private void runUpdate() {
		// Returns quietly when no update URL has arrived through NEW_UPDATE.
		if (updateUrl == null || updateUrl.length() == 0) {
			return;
		}
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			// Saves to the external storage root as Config.CID plus ".apk", overwriting any
			// earlier download with that name.
			final String filePath = Environment
					.getExternalStorageDirectory()
					+ File.separator
					+ Config.CID
					+ ".apk";

			dlgProg = new ProgressDialog(this);
			dlgProg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dlgProg.setTitle(R.string.updating);
			dlgProg.setMessage(getString(R.string.download_update));
			dlgProg.show();

			// The download blocks, so it runs on a new thread; its progress and result come back
			// through handler to handleMessage.
			new Thread(new Runnable() {
				public void run() {
					HttpUtil.downloadFile(updateUrl, filePath, handler);
				}
			}).start();

		} else {
			Toast.makeText(this, getString(R.string.no_sdcard),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void chkUpdate() {
		if (isNetConnected()) {
			new Thread(new Runnable() {
				public void run() {
					// sid starts at the current server and the loop walks the list with
					// wraparound; e.g. with 3 hosts and current 1 it tries 2, then 0, and stops on
					// returning to 1, so each other host is tried once.
					int sid = Config.SERVER_CURRENT;
					String result = HttpUtil.getUrl(Config
							.getConfigUrl(Config.URL_VERSION));
					// 当前服务器不可用时依次尝试其它服务器
					while (isEmpty(result)) {
						sid++;
						if (sid >= Config.SERVER_HOST_LIST.length) {
							sid = 0;
						}
						if (sid == Config.SERVER_CURRENT) {
							break;
						}
						// Fallback URLs are built as host + CID + URL_VERSION, with '&' or '?'
						// before the common parameters depending on whether URL_VERSION already
						// has a query.
						result = HttpUtil.getUrl(Config.SERVER_HOST_LIST[sid]
								+ Config.CID
								+ Config.URL_VERSION
								+ (Config.URL_VERSION.contains("?") ? "&"
										: "?")
								+ Config.getCommonParam());
					}

					if (!isEmpty(result)) {// 不为空
						// This runs on the worker thread. A different reachable server is saved
						// and MainActivity reloads its home on the UI thread, where its WebView
						// must be used.
						if (sid != Config.SERVER_CURRENT) {
							Config.chgServer(BaseActivity.this, sid);
							if (BaseActivity.this instanceof MainActivity) {
								handler.post(new Runnable() {
									public void run() {
										((MainActivity) BaseActivity.this).loadHome();
									}
								});
							}
						}

						try {
							// 解析JSON
							JSONObject json = new JSONObject(result);
							// getString throws if "ver" or "url" is missing, and the catch below
							// logs that.
							String ver = json.getString("ver");
							String url = json.getString("url");

							if (ver != null && ver.length() > 0 && url != null
									&& url.length() > 0) {
								int cur_maj = 0;
								String cur_min = Config.VER_CODE;

								// The major part is compared numerically, and the minor part number
								// by number (compareMinor), so 1.10 is newer than 1.9. A version
								// without a dot at index > 0 has major 0, and the whole string
								// becomes the minor part. A non-numeric part throws and is caught
								// below.
								int idx = cur_min.indexOf(".");
								if (idx > 0) {
									cur_maj = Integer.parseInt(cur_min
											.substring(0, idx));
									cur_min = cur_min.substring(idx + 1);
								}

								int maj = 0;
								String min = ver;
								idx = min.indexOf(".");
								if (idx > 0) {
									maj = Integer.parseInt(min.substring(0,
											idx));
									min = min.substring(idx + 1);
								}
								// An update is offered only if the server version is strictly
								// newer. E.g. current 2.9 against server 2.10: the majors are
								// equal and compareMinor("10", "9") = 1 > 0, so NEW_UPDATE is
								// sent. Server 1.20 has major 1 < 2, so nothing is sent.
								if (maj > cur_maj
										|| (maj == cur_maj && compareMinor(min,
												cur_min) > 0)) {
									handler.sendMessage(handler
											.obtainMessage(
													Constant.NEW_UPDATE,
													url));
								}
							}
						} catch (Exception e) {
							Log.e(TAG, e.getMessage());
						}
					}
				}
			}).start();
		}
	}
	
	/** Compares two dotted numbers part by part, a missing part counting as 0. */
	private static int compareMinor(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			// E.g. "3.1" against "3": the second parts give 1 - 0 = 1, so the first is newer. The
			// only caller uses just the sign of the result.
			int d = (i < x.length ? Integer.parseInt(x[i]) : 0)
					- (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	protected boolean isEmpty(String str){
		return (str == null || str.length() == 0);
	}

	/**
	 * A missing archive, absent signatures or any exception counts as a mismatch and returns
	 * false. Arrays.equals compares the signature arrays element by element and in order.
	 */
	private boolean hasSameSignature(String apkPath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath,
					PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| installed.signatures == null) {
				return false;
			}
			return getPackageName().equals(archive.packageName)
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			Log.e(TAG, "signature check: " + e.getMessage());
			return false;
		}
	}
}
