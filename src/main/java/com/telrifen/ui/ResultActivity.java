/*
 * Shows a web page in a WebView with a self-hiding bottom menu for back, forward, reload and
 * share, plus a favourite star for pages already stored by Dao. The URL comes from the url intent
 * extra. Every navigation, including links clicked in the page, goes through loadUrl, which hands
 * media and file links to other apps and loads the rest after Config.getParamUrl. A Handler shows
 * the menu on touch and hides it after a delay, and setButtonStatus keeps back and forward enabled
 * only when the WebView history allows.
 */
package com.telrifen.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telrifen.R;
import com.telrifen.history.Dao;
import com.telrifen.history.MyFavouriteEntity;
import com.telrifen.history.TelrifenDbHelper;
import com.telrifen.http.PostParam;
import com.telrifen.util.Config;
import com.telrifen.util.Constant;

import java.lang.reflect.Method;

public class ResultActivity extends BaseActivity {

	public RelativeLayout container;
	protected ProgressBar loadingBar;
	protected TextView txtLoading;
	protected WebView webview;
	View mEmptyView, mBottomMenu;
	View hc_back;
	View mc_prev;
	View mc_next;
	View mc_refr;
	View mc_fenx;
	Dialog dlgFx;
	private ImageView myfavourite;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.result);

		hc_back = findViewById(R.id.hc_back);
		if (hc_back != null) {
			hc_back.setOnClickListener(this);
		}
		mc_prev = findViewById(R.id.mc_prev);
		if (mc_prev != null) {
			mc_prev.setOnClickListener(this);
		}
		mc_next = findViewById(R.id.mc_next);
		if (mc_next != null) {
			mc_next.setOnClickListener(this);
		}
		mc_refr = findViewById(R.id.mc_refr);
		if (mc_refr != null) {
			mc_refr.setOnClickListener(this);
		}
		mc_fenx = findViewById(R.id.mc_fenx);
		if (mc_fenx != null) {
			mc_fenx.setOnClickListener(this);
		}

		mEmptyView = findViewById(R.id.empty);
		mBottomMenu = findViewById(R.id.bottom_menu);
		container = (RelativeLayout) findViewById(R.id.result_root);
		// The first hide comes 1500 ms after creation; later touches and button presses use the
		// longer 2500 ms delay.
		mHandler.postDelayed(mHideRunnable, HIDE_BOTTOM_MENU_DELAY_FIRST);

		webview = (WebView) findViewById(R.id.webview);
		loadingBar = (ProgressBar) findViewById(R.id.progress);
		txtLoading = (TextView) findViewById(R.id.txt_loading);

		myfavourite = (ImageView) findViewById(R.id.result_favourited);
		myfavourite.setOnClickListener(this);

		// A touch-down on the empty view shows the menu at once and restarts the hide timer;
		// returning false leaves the touch unconsumed.
		mEmptyView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mHandler.post(mShowRunnable);
					mHandler.removeCallbacks(mHideRunnable);
					mHandler.postDelayed(mHideRunnable,
							HIDE_BOTTOM_MENU_DELAY_NORMAL);
				}
				return false;
			}
		});

		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setPluginsEnabled(true);
		webSettings.setAllowFileAccess(true);

		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);

		webview.setWebChromeClient(new WebChromeClient());
		// Page scripts can call openDial, openCamera and openMore on the object named annbei.
		webview.addJavascriptInterface(javascriptintf, "annbei");
		webview.setWebViewClient(wvc);
		webview.requestFocus();

		// Without a network the WebView prefers cached copies and goes to the network only when
		// nothing is cached.
		if (!isNetConnected()) {
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		String url = this.getIntent().getStringExtra("url");
		if (url != null && url.length() > 0) {
			// This one URL is replaced with the address from Config.getFailureUrl before the
			// scheme check.
			if (url.equals("http://m.vendor.example/scan/failure.jsp")) {
				url = Config.getFailureUrl();
			}
			if (url.startsWith("file://") || url.startsWith("http://")) {
				loadUrl(url);

				// An id of 0 means no stored favourite for this URL, so the star keeps its layout
				// state; otherwise it shows the stored flag.
				me = Dao.getMyFavouriteEntityByUrl(this, url);
				if (me.getId() != 0) {
					myfavourite
							.setImageResource(me.getFavourited() == Dao.FAVOURITED ? R.drawable.favourited
									: R.drawable.unfavourited);
					urlid = me.getId();
					myfavourite.setVisibility(View.VISIBLE);
				} else {
					urlid = 0;
				}

			} else {
				loadUrl("about:blank");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The WebView's own onResume and onPause are reached by reflection, so a failure to find
		// or call them is ignored.
		callHideWebViewMethod("onResume");
		setButtonStatus();
	}

	private void setButtonStatus() {
		// Called after every load event as well as on resume, since history changes whenever a
		// page starts, finishes or navigates.
		mc_prev.setEnabled(webview.canGoBack());
		mc_next.setEnabled(webview.canGoForward());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		callHideWebViewMethod("onPause");
		TelrifenDbHelper dbOpenHelper = new TelrifenDbHelper(this); 
		dbOpenHelper.close();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (container != null) {
			// The WebView is detached from its parent before it is destroyed, so no layout still
			// holds the destroyed view.
			container.removeView(webview);
		}
		if (webview != null) {
			webview.setVisibility(View.INVISIBLE);
			webview.removeAllViews();
			webview.destroy();
		}
	}

	public void onClick(View view) {
		if (view.getId() == R.id.hc_back) {
			finish();
		} else if (view.getId() == R.id.mc_prev) {
			// Each menu button restarts the hide timer, so the menu stays up for 2500 ms after the
			// last press.
			mHandler.removeCallbacks(mHideRunnable);
			mHandler.postDelayed(mHideRunnable, HIDE_BOTTOM_MENU_DELAY_NORMAL);
			if (webview.canGoBack())
				webview.goBack();
		} else if (view.getId() == R.id.mc_next) {
			mHandler.removeCallbacks(mHideRunnable);
			mHandler.postDelayed(mHideRunnable, HIDE_BOTTOM_MENU_DELAY_NORMAL);
			if (webview.canGoForward())
				webview.goForward();
		} else if (view.getId() == R.id.mc_refr) {
			mHandler.removeCallbacks(mHideRunnable);
			mHandler.postDelayed(mHideRunnable, HIDE_BOTTOM_MENU_DELAY_NORMAL);
			webview.reload();
		} else if (view.getId() == R.id.mc_fenx) {
			mHandler.removeCallbacks(mHideRunnable);
			mHandler.postDelayed(mHideRunnable, HIDE_BOTTOM_MENU_DELAY_NORMAL);
			// A new dialog is built on every share press; its buttons route back into this
			// onClick, which cancels whichever dialog dlgFx currently holds.
			dlgFx = new Dialog(this);
			dlgFx.setContentView(R.layout.fenx);
			dlgFx.setTitle(R.string.select_oprator);
			View v = dlgFx.findViewById(R.id.bt_open);
			if (v != null) {
				v.setOnClickListener(this);
			}
			v = dlgFx.findViewById(R.id.bt_weibo);
			if (v != null) {
				v.setOnClickListener(this);
			}
			v = dlgFx.findViewById(R.id.bt_cancel);
			if (v != null) {
				v.setOnClickListener(this);
			}
			dlgFx.show();
		} else if (view.getId() == R.id.bt_open) {
			dlgFx.cancel();
			// The current page is offered to other apps through a chooser; nothing happens before
			// the page has a URL.
			if (webview.getUrl() != null) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri
						.parse(webview.getUrl()));
				startActivity(Intent.createChooser(i,
						getString(R.string.please_select)));
			}
		} else if (view.getId() == R.id.bt_weibo) {
			dlgFx.cancel();
			// The share page opens in this WebView with the current page URL encoded as its url
			// parameter.
			String url = "http://service.weibo.com/share/share.php?url="
					+ PostParam.encode(webview.getUrl())
					+ "&appkey=YOUR_WEIBO_APP_KEY&title=&pic=&ralateUid=&language=";
			loadUrl(url);
		} else if (view.getId() == R.id.bt_cancel) {
			dlgFx.cancel();
		} else if (view.getId() == R.id.result_favourited) {
			// Unlike the favourites list, the star here writes to Dao at once: a favourited entry
			// is deleted, an unfavourited one is set again, and pages with no stored entry ignore
			// the tap.
			if (me.getId() != 0) {
				if (me.getFavourited() == Dao.FAVOURITED) {
					Dao.delFavourite(this, me.getId());
					me.setFavourited(Dao.UNFAVOURITED);
				} else {
					Dao.setFavourite(this, me.getId());
					me.setFavourited(Dao.FAVOURITED);
				}
				myfavourite
						.setImageResource(me.getFavourited() == Dao.FAVOURITED ? R.drawable.favourited
								: R.drawable.unfavourited);
			}
		}
	}

	MyFavouriteEntity me;
	private int urlid = 0;
	private Handler mHandler = new Handler();
	WebViewClient wvc = new WebViewClient() {
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Any load error replaces the page with about:blank.
			loadUrl("about:blank");
		};

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link goes through this activity's loadUrl rather than straight to the WebView,
			// and returning true stops the WebView from loading the original URL itself.
			loadUrl(url);
			setButtonStatus();
			return true;
		};

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The loading bar and text stay visible from page start until onPageFinished hides
			// them.
			loadingBar.setVisibility(View.VISIBLE);
			txtLoading.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
			setButtonStatus();
		}

		public void onPageFinished(WebView view, String url) {
			loadingBar.setVisibility(View.INVISIBLE);
			txtLoading.setVisibility(View.INVISIBLE);
			super.onPageFinished(view, url);
			setButtonStatus();
		}

		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			setButtonStatus();
		};

	};

	private Object javascriptintf = new Object() {
		@JavascriptInterface
		public void openDial(final String phonenumber) {
			// JavaScript interface calls arrive off the main thread, so the dialer intent is
			// posted to handler; the number is put after tel: as given and the dialer opens
			// without placing the call.
			handler.post(new Runnable() {
				@Override
				public void run() {
					Uri uri = Uri.parse("tel:"+phonenumber);  
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);  
                    startActivity(intent);  
				}
			});
		}

		@JavascriptInterface
		public void openCamera() {
			// Camera and more requests are sent as empty messages with Constant codes for handler
			// to act on.
			handler.sendEmptyMessage(Constant.OPEN_CAMERA);
		}

		@JavascriptInterface
		public void openMore() {
			handler.sendEmptyMessage(Constant.OPEN_MORE);
		}
	};

	protected void loadUrl(String url) {
		if (url.contains(".mp4") || url.indexOf(".3gp") != -1
				|| url.indexOf(".avi") != -1 || url.indexOf(".wav") != -1
				|| url.indexOf(".wma") != -1 || url.indexOf(".rmvb") != -1
				|| url.indexOf(".swf") != -1 || url.indexOf(".sdp") != -1) {
			loadingBar.setVisibility(View.INVISIBLE);
			// The page is not loaded here, so the bar is hidden and the loading text is swapped
			// for a hint rather than hidden.
			txtLoading.setText(R.string.back_to_capture);
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(Intent.createChooser(i,
					getString(R.string.please_select_video_program)));
		} else if (url.indexOf(".mp3") != -1) {
			loadingBar.setVisibility(View.INVISIBLE);
			txtLoading.setText(R.string.back_to_capture);
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			Uri uri = Uri.parse(url);
			it.setDataAndType(uri, "audio/*");
			startActivity(Intent.createChooser(it,
					getString(R.string.please_select_voice_program)));
		} else if (url.indexOf(".apk") != -1 || url.indexOf(".jar") != -1
				|| url.indexOf(".doc") != -1 || url.indexOf(".txt") != -1
				|| url.indexOf(".zip") != -1 || url.indexOf(".rar") != -1
				|| url.indexOf(".docx") != -1 || url.indexOf(".xls") != -1) {
			loadingBar.setVisibility(View.INVISIBLE);
			txtLoading.setText(R.string.back_to_capture);
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(Intent.createChooser(i,
					getString(R.string.download_program)));
		} else {
			// Every other URL is loaded in the WebView after Config.getParamUrl rewrites it.
			webview.loadUrl(Config.getParamUrl(url));
		}
	}

	private Runnable mShowRunnable = new Runnable() {
		@Override
		public void run() {
			// Showing and hiding both check the current visibility first, so repeated posts do
			// nothing.
			if (mBottomMenu.getVisibility() == View.GONE) {
				mBottomMenu.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Delays in milliseconds for Handler.postDelayed and the fade animation.
	 */
	private static final long HIDE_BOTTOM_MENU_DELAY_FIRST = 1500;
	private static final long HIDE_BOTTOM_MENU_DELAY_NORMAL = 2500;
	private static final long HIDE_ANIMATION_DURATION = 500;

	private Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			if (mBottomMenu.getVisibility() == View.VISIBLE) {
				// Fades the menu from full to zero opacity over 500 ms, then takes it out of
				// layout with GONE.
				AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setDuration(HIDE_ANIMATION_DURATION);
				mBottomMenu.setAnimation(anim);
				mBottomMenu.setVisibility(View.GONE);
			}
		}
	};

	// Invokes a no-argument WebView method by name, ignoring any failure.
	private void callHideWebViewMethod(String name) {
		try {
			// getMethod finds only public no-argument methods with exactly the given name.
			Method method = WebView.class.getMethod(name);
			method.invoke(webview);
		} catch (Exception e) {
		}
	}
}
