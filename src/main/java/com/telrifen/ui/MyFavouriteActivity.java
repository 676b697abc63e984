/*
 * Lists saved favourites and lets the user toggle them off and on before leaving. onResume reloads
 * the entries from Dao into the shared list field, which the inner adapter reads for every row.
 * Tapping a row's star only flips the entity's flag in memory, and onPause deletes every entry
 * still marked unfavourited. Tapping a row opens its URL in ResultActivity, and the back button
 * closes the screen.
 */
package com.telrifen.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telrifen.R;
import com.telrifen.history.Dao;
import com.telrifen.history.MyFavouriteEntity;
import com.telrifen.history.TelrifenDbHelper;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class MyFavouriteActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	ListView listview = null;
	ImageButton back = null;
	List<MyFavouriteEntity> list;
	TextView nofavourite = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myfavourite_activity);

		listview = (ListView) findViewById(R.id.myfavourite_listview);
		nofavourite = (TextView) findViewById(R.id.no_favourite);
		back = (ImageButton) findViewById(R.id.hc_back);
		back.setOnClickListener(this);
		listview.setOnItemClickListener(this);
		listview.setFocusable(false);
		listview.setDividerHeight(0);
	}

	/**
	 * 页面推出，修改数据库数据
	 */
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		TelrifenDbHelper dbOpenHelper = new TelrifenDbHelper(this); 
		dbOpenHelper.close();
		// Deletion waits until here, so a star tapped twice before leaving keeps its record; list
		// must already have been filled by onResume.
		for (MyFavouriteEntity tmp : list) {
			if (tmp.getFavourited() == Dao.UNFAVOURITED) {
				Dao.delFavourite(this, tmp.getId());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		list = Dao.getAllMyFavourite(this);
		// An empty result hides the list and shows the placeholder text, and no adapter is set in
		// that case.
		if (list.size() != 0) {
			listview.setAdapter(new MyFavourtieAdapter());
			listview.setVisibility(View.VISIBLE);
			nofavourite.setVisibility(View.INVISIBLE);
		} else {
			listview.setVisibility(View.INVISIBLE);
			nofavourite.setVisibility(View.VISIBLE);
		}
	}

	public static void launchactivity(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, MyFavouriteActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Every row is read straight from the activity's list, so the adapter always reflects the
	 * latest in-memory flags.
	 */
	class MyFavourtieAdapter extends BaseAdapter {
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new row view is inflated on every call and convertView is ignored, so the listener
			// and image are set fresh each time.
			View view = View.inflate(MyFavouriteActivity.this,
					R.layout.myfavourite_list_item, null);

			ImageView iv = (ImageView) view
					.findViewById(R.id.myfavourite_list_image);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The captured position picks the entity, and notifyDataSetChanged redraws the
					// rows so the star image follows the new flag.
					if (list.get(position).getFavourited() == Dao.FAVOURITED)
						list.get(position).setFavourited(Dao.UNFAVOURITED);
					else
						list.get(position).setFavourited(Dao.FAVOURITED);
					notifyDataSetChanged();
				}
			});
			iv.setBackgroundResource((list.get(position).getFavourited() == Dao.FAVOURITED) ? R.drawable.favourited
					: R.drawable.unfavourited);

			TextView tv = (TextView) view
					.findViewById(R.id.myfavourite_list_keyword);
			tv.setText(list.get(position).getKeyword());

			TextView createtime = (TextView) view
					.findViewById(R.id.myfavourite_list_createtime);
			// createtime is in epoch milliseconds and is shown in local time as year-month-day
			// hour:minute after a fixed label.
			long time = list.get(position).getCreatetime();
			Timestamp ts = new Timestamp(time);
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");

			createtime.setText("收藏时间：" + df.format(ts));
			return view;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, ResultActivity.class);
		// Only the URL is passed, under the key url that ResultActivity reads in onCreate.
		intent.putExtra("url", list.get(position).getUrl());
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Only the back button registers this listener, so any click here closes the screen.
		finish();
	}
}
