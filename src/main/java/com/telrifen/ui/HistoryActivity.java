/*
 * Lists the most recent history records. On each resume it reloads them from Dao and shows each
 * with a thumbnail and its creation time, or shows an empty-state text when there are none.
 * Tapping a row opens ResultActivity with that record's URL, and the back button finishes the
 * screen.
 */
package com.telrifen.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldetix.core.RaldetixBaseActivity;
import com.umeng.analytics.MobclickAgent;
import com.telrifen.R;
import com.telrifen.history.Dao;
import com.telrifen.history.HistoryEntity;

import java.util.List;

public class HistoryActivity extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	ListView listview;
	/**
	 * Replaced on every onResume; the adapter and the click handler read this field directly, so
	 * both see the newest list.
	 */
	List<HistoryEntity> list = null;
	ImageButton back;
	TextView nohistory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_activity);
		back = (ImageButton) findViewById(R.id.hc_back);
		nohistory = (TextView) findViewById(R.id.nohistory);
		listview = (ListView) findViewById(R.id.listview);
		back.setOnClickListener(this);
		listview.setOnItemClickListener(this);
		listview.setFocusable(false);
		listview.setDividerHeight(0);
	}

	/**
	 * Static helper that opens this screen from any Context.
	 */
	public static void launchactivity(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, HistoryActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes list directly, because the adapter is built over this same list.
		Intent intent = new Intent(this, ResultActivity.class);
		intent.putExtra("url", list.get(position).getUrl());
		startActivity(intent);

	}

	class HistoryListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return list.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			View view = View.inflate(HistoryActivity.this,
					R.layout.history_list_item, null);
			ImageView iv = (ImageView) view.findViewById(R.id.history_list_image);
			TextView tv = (TextView) view.findViewById(R.id.history_list_text);
			HistoryEntity he = list.get(position);
			// 先只读取尺寸，再按缩略图大小采样解码
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// The target thumbnail size is 80 dp converted to pixels.
			int dstWidth = RaldetixBaseActivity.dip2px(HistoryActivity.this, 80);
			BitmapFactory.decodeFile(he.getImgpath(), opts);
			int width = opts.outWidth;
			int height = opts.outHeight;
			Bitmap bt;
			// The sample size is the shorter side divided by the target; e.g. a 1600×1200 image
			// with a 160 px target gives 1200 / 160 = 7. BitmapFactory uses the power of two at or
			// below that value, here 4, and treats values below 1 as 1.
			if (width > height) {
				opts.inSampleSize = opts.outHeight / dstWidth;
				opts.inJustDecodeBounds = false;
				bt = BitmapFactory.decodeFile(he.getImgpath(), opts);
			} else {
				opts.inSampleSize = opts.outWidth / dstWidth;
				opts.inJustDecodeBounds = false;
				bt = BitmapFactory.decodeFile(he.getImgpath(), opts);
			}

			// decodeFile returns null for a missing or unreadable file; the row then shows no
			// bitmap but still shows its time.
			if (bt != null)
				iv.setImageBitmap(bt);
			tv.setText(he.getCreatetime());
			return view;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The analytics session is paused and resumed together with the activity.
		MobclickAgent.onResume(this);
		list = Dao.getNearestHistory(this);
		// The list is visible only when records exist; otherwise the empty-state text takes its
		// place.
		if (this.list.size() != 0) {
			listview.setAdapter(new HistoryListAdapter());
			listview.setVisibility(View.VISIBLE);
			nohistory.setVisibility(View.INVISIBLE);
		} else {
			nohistory.setVisibility(View.VISIBLE);
			listview.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public void onClick(View v) {
		finish();

	}
}
