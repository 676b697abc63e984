/*
 * Shows a pager of news items whose addresses come from a JSON list that is fetched on a
 * background thread. The thread fills urllist from the reply's "url" array and reports success or
 * failure to handler. On success, handler attaches MyViewPagerAdapter; on failure, it hides the
 * back and next arrows. The adapter turns each entry into one of two pages: a play button page
 * that hands audio or video to MediaPlayerActivity, or a WebView that loads the address. The arrow
 * buttons step through urllist with wrap-around and do nothing until the list exists.
 */
package com.raldetix.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.telrifen.R;
import com.telrifen.http.HttpUtil;
import com.telrifen.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新闻页面
 *
 */
public class NewsActivity extends Activity implements ViewPager.OnPageChangeListener  {
	private final static int MSG_GETURLLIST_SUCCESS = 1;
	private final static int MSG_GETURLLIST_FAILED = 2;
	ViewPager vp = null;
	ImageButton close = null;
	String[] urllist = null;
	ImageView back = null;
	ImageView next = null;
	/**
	 * Bound to the looper of the thread that constructs the activity, so the fetch thread's
	 * messages are handled there and may touch views.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_GETURLLIST_SUCCESS:
            	// The adapter is created only after urllist is filled, because getCount and
            	// instantiateItem read that array directly.
            	vp.setAdapter(new MyViewPagerAdapter());	
            	Toast.makeText(NewsActivity.this, "获取新闻列表成功",Toast.LENGTH_SHORT).show();
                break;
            case MSG_GETURLLIST_FAILED:
            	Toast.makeText(NewsActivity.this, "获取新闻列表失败，请检查网络连接",Toast.LENGTH_SHORT).show();
            	back.setVisibility(ImageView.INVISIBLE);
            	next.setVisibility(ImageView.INVISIBLE);
                break;
            }
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		vp = (ViewPager)findViewById(R.id.viewpager);
		vp.setOnPageChangeListener(this);
		close = (ImageButton)findViewById(R.id.hc_back);
		back = (ImageView)findViewById(R.id.newsactivity_back);
		next = (ImageView)findViewById(R.id.newsactivity_next);
		
		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 列表尚未加载完成
				if (urllist == null) {
					return;
				}
				int cur = vp.getCurrentItem();
				// Wraps from the last page to the first: with 5 items, cur 4 goes to 0 and cur 2
				// goes to 3.
				vp.setCurrentItem(cur == urllist.length-1 ? 0 : cur+1);
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 列表尚未加载完成
				if (urllist == null) {
					return;
				}
				int cur = vp.getCurrentItem();
				// Wraps from the first page to the last: with 5 items, cur 0 goes to 4 and cur 3
				// goes to 2.
				vp.setCurrentItem(cur == 0 ? urllist.length-1 : cur-1);
			}
		});
		//关闭bt
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NewsActivity.this.finish();
			}
		});
		//开启线程获取新闻列表信息
		new Thread(){
			@Override
			public void run() {
				try {
					// Any failure in fetching, parsing or casting an entry to String lands in the
					// catch below and is reported as MSG_GETURLLIST_FAILED.
					String strurlist = HttpUtil.getUrl("http://m.newsportal.example/news/list.html");					
					JSONObject jo = new JSONObject(strurlist);
					JSONArray ja = jo.getJSONArray("url");
					// urllist is shared with the arrow listeners and the adapter, and it stays
					// null until this assignment.
					urllist = new String[ja.length()];
					for (int i = 0; i < ja.length(); i++) {
						urllist[i] = (String)ja.get(i);
					}
					Message msgs = handler.obtainMessage(MSG_GETURLLIST_SUCCESS);
	                msgs.sendToTarget();
				} catch (Exception e) {
					Message msg = handler.obtainMessage(MSG_GETURLLIST_FAILED);
	                msg.sendToTarget();
				}
			}
		}.start();
		
	}
	class MyViewPagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return urllist.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public Object instantiateItem(View container, int position) {
			final String data = urllist[position];
			ViewGroup v;
			// Audio and video entries get a play page instead of a WebView, and the click checks
			// the type again to choose audio or video playback.
			if(Util.isAudio(data) || Util.isVideoUrl(data)){
				v = (RelativeLayout)View.inflate(NewsActivity.this, R.layout.news_video, null);
				ImageView play = (ImageView)v.findViewById(R.id.news_play);
				play.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(Util.isAudio(data)){
							MediaPlayerActivity.playAudio(NewsActivity.this,data);
						}else if(Util.isVideoUrl(data)){
							MediaPlayerActivity.playVideo(NewsActivity.this,data);
						}
					}
				});
			}
			else{
				v = new WebView(NewsActivity.this);
				final WebView wv = (WebView)v;
				// Uses cached content when present and otherwise loads from the network.
				wv.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				wv.loadUrl(data);
			}
			((ViewPager)container).addView(v, 0);
			return v;
		}
		
		@Override
	    public void destroyItem(View container, int position, Object object) {
	    	((ViewPager) container).removeView((View) object);
	    }
	}
	
	/**
	 * Starts the activity through an explicit intent that carries no extras.
	 */
	public static void launchactivity(Context context){
		Intent intent = new Intent();
		intent.setClass(context, NewsActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Drops any result messages the fetch thread has posted but handler has not yet handled,
		// so none of them run after the pause; removed messages are not sent again.
		handler.removeMessages(MSG_GETURLLIST_FAILED);
		handler.removeMessages(MSG_GETURLLIST_SUCCESS);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
