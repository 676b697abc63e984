/*
 * Opens the favourites screen from the capture screen's favourites button. It checks the empty
 * state, then favourites a and b but leaves c stored only. On resume only the two favourited rows
 * show, newest first, each with its keyword and its time to the minute. Tapping the star flips it
 * to unfavourited, tapping a row opens ResultActivity for that URL, and pausing saves the
 * unstarred row so only one favourite remains.
 */
package com.telrifen.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.raldetix.core.CaptureActivity;
import com.telrifen.AppTestBase;
import com.telrifen.R;
import com.telrifen.history.Dao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyFavouriteActivityTest extends AppTestBase {

	/**
	 * Builds a fresh row view for the position and returns its star, so a later call shows the
	 * state held by the list's data, not by an old view.
	 */
	private static View star(ListView list, int position) {
		return list.getAdapter().getView(position, null, list)
				.findViewById(R.id.myfavourite_list_image);
	}

	@Test
	public void listsFavouritesOpensTappedRowAndStoresUnstarredOnLeave() throws Exception {
		Robolectric.setupActivity(CaptureActivity.class).findViewById(R.id.capture_myfavourite)
				.performClick();
		Intent intent = shadowOf(app()).getNextStartedActivity();
		ActivityController<MyFavouriteActivity> c = Robolectric.buildActivity(
				MyFavouriteActivity.class, intent).setup();
		ListView list = c.get().findViewById(R.id.myfavourite_listview);
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.no_favourite).getVisibility());
		assertEquals(View.INVISIBLE, list.getVisibility());

		Dao.setFavourite(app(), store("http://x/a", "apple"));
		// The pause makes the two favourite times differ, so b sorts first.
		Thread.sleep(5);
		Dao.setFavourite(app(), store("http://x/b", "bear"));
		store("http://x/c", "cat");
		c.pause().resume();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("bear", ((TextView) row.findViewById(R.id.myfavourite_list_keyword)).getText());
		// Createtime is a millisecond time; the row shows it after the fixed label, formatted to
		// the minute.
		Date time = new Date(Dao.getAllMyFavourite(app()).get(0).getCreatetime());
		assertEquals("收藏时间：" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(time),
				((TextView) row.findViewById(R.id.myfavourite_list_createtime)).getText());
		View star = star(list, 0);
		assertEquals(R.drawable.favourited, shadowOf(star.getBackground()).getCreatedFromResId());
		star.performClick();
		star = star(list, 0);
		// The new star comes from a fresh row view, so the flip is kept in the list's data.
		assertEquals(R.drawable.unfavourited, shadowOf(star.getBackground()).getCreatedFromResId());

		shadowOf(list).performItemClick(1);
		Intent result = shadowOf(app()).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals("http://x/a", result.getStringExtra("url"));

		// Pausing writes the star changes to the database.
		c.pause();
		assertEquals(Dao.UNFAVOURITED, Dao.getMyFavouriteEntityByUrl(app(), "http://x/b")
				.getFavourited());
		// Only a is still a favourite; c was never favourited.
		assertEquals(1, Dao.getAllMyFavourite(app()).size());
	}
}
