/*
 * Shows a captured photo full screen with upload progress, uploads it as a multipart form file and
 * opens a result page from the server's reply. onCreate builds the whole layout in code, decodes
 * the "data" byte array extra as the background and saves a JPEG copy when external storage is
 * mounted. It also fills the history and favourite entities, then calls startPostData. The upload
 * runs on its own thread through HttpSocketConnectionLoader, which calls back the
 * HttpConnectionListener methods here, and each of them posts its view updates through handler.
 * receiveFilish parses the JSON reply and then either stores the entities and opens
 * ResultActivity, or returns to CaptureActivity.
 */
package com.raldetix.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raldetix.http.FormFile;
import com.raldetix.http.Header;
import com.raldetix.http.HttpConnectionListener;
import com.raldetix.http.HttpMessageHeader;
import com.raldetix.http.HttpSocketConnectionLoader;
import com.raldetix.http.SimpleHeader;
import com.raldetix.util.AndroidLog;
import com.telrifen.R;
import com.telrifen.history.Dao;
import com.telrifen.history.HistoryEntity;
import com.telrifen.history.MyFavouriteEntity;
import com.telrifen.ui.ResultActivity;
import com.telrifen.util.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanPictureActivity extends RaldetixBaseActivity implements HttpConnectionListener {
	/**
	 * Assigned on the upload thread in startPostData, so cancel and onStop check it for null
	 * because it may not exist yet.
	 */
	private HttpSocketConnectionLoader conn;// 连接http
	protected static final String TAG = "ScanPictureActivity";
	private Bitmap cameraBitmap;
	private int screenWidth;
	private int screenHeight;

	private TextView message_txt;// 文本显示
	private Button uploadButton;// 上传
	private Button repartButton;// 重拍
	private Button exitbutton;
	private TextView progress_txt;// 状态文本
	private TextView progressText;// 进度百分比
	private TextView progressid;// 显示大小信息

	private HistoryEntity he;
	private MyFavouriteEntity mf;
	private ProgressBar progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen size is read from the default display only while either dimension is still
		// unset.
		if (screenHeight <= 0 || screenWidth <= 0) {
			screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
			screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		}
		// requestWindowFeature has to come before setContentView below, as the platform rejects it
		// once content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		RelativeLayout relativeLayout = new RelativeLayout(this);// 定义相对布局的容器
		ViewGroup.LayoutParams rlParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		relativeLayout.setLayoutParams(rlParam);
		setContentView(relativeLayout);

		// Despite its name, this is a vertical LinearLayout that holds the texts, the progress
		// rows and the cancel button, and it later takes the photo as its background.
		LinearLayout imageView = new LinearLayout(this);// 把线性布局设置为内部成员imageView
		ViewGroup.LayoutParams lParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		imageView.setOrientation(LinearLayout.VERTICAL);
		imageView.setGravity(Gravity.CENTER);
		imageView.setLayoutParams(lParam);

		message_txt = new TextView(this);
		ViewGroup.LayoutParams txtParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		message_txt.setPadding(5, 5, 5, 5);
		message_txt.setText(R.string.text_body);// 文本
		message_txt.setTextSize(18);
		message_txt.setTextColor(Color.WHITE);
		progressid = new TextView(this);
		progressid.setPadding(5, 5, 5, 5);
		progressid.setTextSize(18);
		progressid.setTextColor(Color.WHITE);
		progressid.setVisibility(View.INVISIBLE);
		imageView.addView(message_txt, txtParam);// 将文本类型变量添加线性布局

		LinearLayout ll = new LinearLayout(this);
		LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER_VERTICAL);
		margin.setMargins(20, 0, 20, 0);
		ll.setLayoutParams(margin);// 进度条停靠位置

		progress_txt = new TextView(this);
		progress_txt.setText(R.string.txt_loading);// 文本
		progress_txt.setTextSize(17);
		progress_txt.setTextColor(Color.WHITE);
		progress_txt.setPadding(dip2px(80), 5, 0, 5);

		progressText = new TextView(this);
		progressText.setText(R.string.zero_percent);// 文本
		progressText.setTextSize(17);
		progressText.setTextColor(Color.WHITE);
		progressText.setPadding(dip2px(80), 0, 0, 5);
		progressText.setVisibility(TextView.INVISIBLE);

		// 历史
		he = new HistoryEntity();
		// he and mf are filled in two stages: create time and image path here in onCreate, and url
		// and keyword in receiveFilish.
		mf = new MyFavouriteEntity();

		ll.addView(progress_txt, txtParam);
		ll.addView(progressText, txtParam);
		imageView.addView(ll);

		LinearLayout ll2 = new LinearLayout(this);
		RelativeLayout.LayoutParams margin2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		ll2.setOrientation(LinearLayout.HORIZONTAL);
		ll2.setGravity(Gravity.CENTER_HORIZONTAL);
		margin2.setMargins(30, 0, 30, 0);
		ll2.setLayoutParams(margin);
		progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);// 进度条
		ViewGroup.LayoutParams pParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		progress.setProgress(0);
		progress.setMax(100);
		progress.setSecondaryProgress(0);
		ll2.addView(progress, pParam);
		imageView.addView(ll2);

		exitbutton = new Button(this);
		exitbutton.setText(this.getString(R.string.cancel));

		RelativeLayout.LayoutParams margin3 = new RelativeLayout.LayoutParams(dip2px(70), dip2px(40));
		margin3.setMargins(0, 10, 0, 0);
		imageView.addView(exitbutton, margin3);// 回到扫描界面

		// 当前容器中添加线性布局容器
		relativeLayout.addView(imageView);

		// 接收
		byte[] data = getIntent().getByteArrayExtra("data");
		try {
			// An OutOfMemoryError from decoding or compressing ends the activity at once through
			// cancel, while an IOException from the file write only skips the rest of the save.
			cameraBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

			// 保存到本地
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				long time = System.currentTimeMillis();
				String filedir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Config.IMAGEBASEDIR;
				if (!new File(filedir).exists()) {
					new File(filedir).mkdirs();
				}
				// Files are named by the capture time in milliseconds, the same value the
				// favourite keeps as its create time.
				String filename = filedir + "/" + time + ".jpeg";
				FileOutputStream fos = new FileOutputStream(filename);
				// 写入扫描照片到历史纪录sd卡
				cameraBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.close();

				Timestamp ts = new Timestamp(time);
				// History keeps a formatted local time string, while the favourite keeps the raw
				// millisecond value.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				he.setCreatetime(df.format(ts));
				he.setImgpath(filename);

				mf.setCreatetime(time);
				mf.setFavourited(Dao.UNFAVOURITED);
			}
		} catch (OutOfMemoryError e) {
			this.cancel();
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Sits outside the try, so the photo is shown as the background even when saving it failed
		// with an IOException.
		imageView.setBackgroundDrawable(new BitmapDrawable(cameraBitmap));
		// 显示大小
		int hundredthsOfKb = data.length * 100 / 1024;
		// hundredthsOfKb keeps two decimals in integer arithmetic: 153600 bytes gives
		// 153600*100/1024 = 15000, which is shown as 150.0.
		progressid.setText(this.getString(R.string.progressid_text, hundredthsOfKb / 100f));

		// 退出
		exitbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScanPictureActivity.this.cancel();
			}
		});
		// 提交
		startPostData();
	}

	/**
	 * Cancels the connection, if one was created, and then finishes the activity; used by the
	 * cancel button and after an out-of-memory error.
	 */
	private void cancel() {
		if (conn != null) {
			conn.cancel();
		}
		this.finish();
	}

	/**
	 * 上传图片
	 */
	private void startPostData() {
		// 开始上传后进度恢复为0
		progress.setProgress(0);
		progressText.setText(R.string.zero_percent);

		// Reads the image bytes again from the intent instead of reusing the array read in
		// onCreate.
		final byte[] data = getIntent().getByteArrayExtra("data");

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The loader reports upload, receive and error events back to this activity as its
				// listener.
				conn = new HttpSocketConnectionLoader(ScanPictureActivity.this, new AndroidLog());

				FormFile file = new FormFile().setContentType("image/jpeg").setData(data).setFormName("UploadFile")
						.setFileName(System.currentTimeMillis() + ".jpeg");
				Header header = new SimpleHeader();
				header.add("type", "1305");
				header.add("token", "html");
				header.add("userid", "");
				String url = Config.getCallUrl(Config.URL_TAKEIMG);
				// Appends the common parameters with ? or &, depending on whether the call URL
				// already has a query string.
				url += (url.contains("?") ? "&" : "?") + Config.getCommonParam();

				long time2 = System.currentTimeMillis();
				// Logs the itakt extra, the byte count, the current time and the milliseconds
				// since RaldetixBaseActivity.timeTag, all before the form is submitted.
				String msg = getIntent().getStringExtra("itakt") + " " + data.length + "b" + " tim-" + time2 + "," + (time2 - RaldetixBaseActivity.timeTag);
				addRaldetixLog(1, msg);
				conn.submitFormFiles(url, header, new FormFile[] { file });
			}
		}).start();
	}

	/**
	 * Truncates the decimal string to at most keep characters without rounding: 12.345678 with
	 * keep 4 gives 12.3, and 1234.5 gives 1234.
	 */
	private String keepStringValue(float kbps, int keep) {
		String value = String.valueOf(kbps);

		if (value.length() > keep) {
			value = value.substring(0, keep);
		}
		return value;
	}

	/**
	 * 上传失败
	 */
	@Override
	public void onError(final Exception e, final String simpleMessage, final int code) {
		// Logs the message and any exception text, then shows a network hint and a toast; the bar
		// keeps whatever progress it last had.
		handler.post(new Runnable() {
			@Override
			public void run() {
				addRaldetixLog(2, "error " + simpleMessage + "-" + (e == null ? "" : e.getMessage()));
				progressText.setText(R.string.check_network);
				Toast.makeText(ScanPictureActivity.this, R.string.network_overtime, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void progress(int percent) {
		handler.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * 开始上传
	 */
	@Override
	public void startUpload(HttpMessageHeader header, int size) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				progress_txt.setText(R.string.uploading);
			}
		});
	}

	@Override
	public void uploading(int dataLength, final int uploadingDataLen, final float percent, final int usedMillisecond) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Speed is kilobytes sent divided by elapsed seconds, with the time floored at one
				// second: 51200 bytes in 500 ms gives 50 KB over 1 s, shown as 50.0.
				float down = (uploadingDataLen) / 1024F;

				progress.setProgress((int) percent);
				float second = usedMillisecond / 1000F;
				if (second < 1)
					second = 1;
				float kbps = down / second;

				String kbpsString = keepStringValue(kbps, 4);
				progressText.setText(getString(R.string.progress_text, percent, kbpsString));
			}
		});
	}

	@Override
	public void uploadFilish() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				progress_txt.setText(R.string.picture_checking);
				progressText.setText("");
				// Fills the bar once the upload ends and switches the status text to checking
				// while the reply is awaited.
				progress.setProgress(100);
				addRaldetixLogTime();
			}
		});
	}

	@Override
	public void startReceive(HttpMessageHeader header, int size) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				progress_txt.setText(R.string.loading_definate_message);
			}
		});
	}

	@Override
	public void receiving(final int dataLength, final int loadingDataLen, final float percent, final int usedMillisecond) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Updates only while the received count does not exceed the total and percent is
				// at most 100; out-of-range reports are ignored.
				if (dataLength >= loadingDataLen && percent <= 100) {
					float down = loadingDataLen / 1024F;
					float second = usedMillisecond / 1000F;
					if (second < 1)
						second = 1;
					float kbps = down / second;

					String kbpsString = keepStringValue(kbps, 4);
					progress.setProgress((int) percent);
					progressText.setText((int) percent + "%" + "  " + kbpsString + "kbps");
				}
			}
		});
	}

	/**
	 * 接受数据，处理
	 */
	@Override
	public void receiveFilish(final byte[] data, final int size) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				// 查看接受数据内容
				String str = null;
				boolean flag = false;
				try {
					str = new String(data, "utf-8");
					// Drops any bytes before the first brace so the reply parses as JSON; a reply
					// that starts with { or has no brace at all is left unchanged.
					int start = str.indexOf("{");
					if (start > 0)
						str = str.substring(start);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				addRaldetixLog(2, str);

				try {
					JSONObject o = new JSONObject(str);
					// A reply without url, or one that fails to parse, sets flag and sends the
					// user back to CaptureActivity with an apology toast.
					if (!o.isNull("url")) {
						Log.d("tang", "----------url " + o.getString("url"));

						Intent i = new Intent(ScanPictureActivity.this, ResultActivity.class);
						i.putExtra("url", o.getString("url"));
						he.setUrl(o.getString("url"));

						mf.setUrl(o.getString("url"));
						// History and favourite rows are written only when the reply also carries
						// a keyword; otherwise ResultActivity still opens with the url.
						if (!o.isNull("keyword")) {
							he.setKeywords(o.getString("keyword"));

							mf.setKeyword(o.getString("keyword"));
							Dao.insHistoryEntity(ScanPictureActivity.this, he);
							Dao.insMyfavouriteEntity(ScanPictureActivity.this, mf);
						}
						i.putExtra("id", -1);
						startActivity(i);
						finish();
					} else {
						flag = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					flag = true;
				}
				// 啥也没有重新拍张图..
				if (flag) {
					Toast.makeText(ScanPictureActivity.this, R.string.sorry, Toast.LENGTH_LONG).show();
					Intent i = new Intent(ScanPictureActivity.this, CaptureActivity.class);
					startActivity(i);
				}
				// Finishes in every case, including after the success path has already called
				// finish.
				ScanPictureActivity.this.finish();

			}
		});
	}

	@Override
	protected void onDestroy() {
		// Recycles the decoded photo on destroy, and the isRecycled check keeps it from being
		// recycled twice.
		if (cameraBitmap != null && !cameraBitmap.isRecycled()) {
			cameraBitmap.recycle();
			cameraBitmap = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		// Cancels the upload whenever the activity stops, so leaving the screen also ends the
		// transfer.
		if (conn != null) {
			conn.cancel();
		}
		super.onStop();
	}
}
