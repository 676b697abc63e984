/*
 * Opens the history screen from the capture screen's history button, using the intent it starts.
 * It checks the empty state, then stores entries from 12, 2 and 0 days ago and resumes the screen.
 * Only the two from the last ten days are listed, newest first, each with its time and a
 * thumbnail. Tapping a row opens ResultActivity for that URL, and the back button finishes the
 * screen.
 */
package com.telrifen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldetix.core.CaptureActivity;
import com.telrifen.AppTestBase;
import com.telrifen.R;
import com.telrifen.history.Dao;
import com.telrifen.history.HistoryEntity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryActivityTest extends AppTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Stores a history row dated daysAgo days back and returns the exact time string saved. The
	 * long multiplier keeps larger day counts from overflowing int.
	 */
	private static String store(int daysAgo, String img, String url) {
		HistoryEntity he = new HistoryEntity();
		he.setCreatetime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
				new Date(System.currentTimeMillis() - daysAgo * 86400000L)));
		he.setImgpath(img);
		he.setKeywords("k");
		he.setUrl(url);
		Dao.insHistoryEntity(app(), he);
		return he.getCreatetime();
	}

	@Test
	public void listsTenDaysNewestFirstWithThumbnailAndOpensTappedRow() throws Exception {
		Robolectric.setupActivity(CaptureActivity.class).findViewById(R.id.capture_history)
				.performClick();
		Intent intent = shadowOf(app()).getNextStartedActivity();
		ActivityController<HistoryActivity> c = Robolectric.buildActivity(HistoryActivity.class,
				intent).setup();
		HistoryActivity history = c.get();
		ListView list = history.findViewById(R.id.listview);
		assertEquals(View.VISIBLE, history.findViewById(R.id.nohistory).getVisibility());
		assertEquals(View.INVISIBLE, list.getVisibility());

		File jpeg = tmp.newFile("photo.jpeg");
		Files.write(jpeg.toPath(), jpeg(640, 320));
		store(12, jpeg.getPath(), "http://x/old");
		store(2, jpeg.getPath(), "http://x/a");
		String newest = store(0, jpeg.getPath(), "http://x/b");
		// The list is rebuilt on resume, so pause and resume show the rows stored after the screen
		// opened.
		c.pause().resume();
		assertEquals(View.VISIBLE, list.getVisibility());
		// The 12-day-old entry is left out, so only two rows remain.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(newest, ((TextView) row.findViewById(R.id.history_list_text)).getText());
		ImageView thumb = row.findViewById(R.id.history_list_image);
		// The 640-pixel-wide photo is shown as a 160-pixel-wide thumbnail.
		assertEquals(160, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

		shadowOf(list).performItemClick(1);
		Intent result = shadowOf(app()).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals("http://x/a", result.getStringExtra("url"));
		history.findViewById(R.id.hc_back).performClick();
		assertTrue(history.isFinishing());
	}
}
