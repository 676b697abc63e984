/*
 * Robolectric tests for NewsActivity, opened through CaptureActivity's news button against the
 * test backend. The first test checks that the arrows wrap around a three-item list, that a page
 * item shows as a WebView loading its url, and that media items start MediaPlayerActivity with the
 * right VIDEO flag. The second stops the backend and checks the toast, the hidden arrows and the
 * close button.
 */
package com.raldetix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.telrifen.AppTestBase;
import com.telrifen.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class NewsActivityTest extends AppTestBase {
	private static final String PAGE = "http://m.newsportal.example/news/1.html";
	private static final String VIDEO = "http://m.newsportal.example/news/2.mp4";
	private static final String AUDIO = "http://m.newsportal.example/news/3.mp3";

	private static NewsActivity openNews() throws Exception {
		CaptureActivity capture = Robolectric.setupActivity(CaptureActivity.class);
		capture.findViewById(R.id.capture_news_btn).performClick();
		return Robolectric.buildActivity(NewsActivity.class, nextStarted()).setup().get();
	}

	@Test
	public void listGivesPagesAndPlayersAndArrowsWrapAround() throws Exception {
		backend.setNews(Arrays.asList(PAGE, VIDEO, AUDIO));
		NewsActivity news = openNews();
		ViewPager vp = (ViewPager) news.findViewById(R.id.viewpager);
		// The list arrives asynchronously, so the test waits until the pager has an adapter.
		waitFor(() -> vp.getAdapter() != null);
		View back = news.findViewById(R.id.newsactivity_back);
		View next = news.findViewById(R.id.newsactivity_next);
		// Back from item 0 wraps to the last item, 2. Next from 2 wraps to 0, and next again goes
		// to 1.
		back.performClick();
		assertEquals(2, vp.getCurrentItem());
		next.performClick();
		assertEquals(0, vp.getCurrentItem());
		next.performClick();
		assertEquals(1, vp.getCurrentItem());
		ShadowLooper.idleMainLooper();

		Map<String, Boolean> played = new HashMap<String, Boolean>();
		String loaded = null;
		// At item 1 of 3, the pager's default offscreen limit of one keeps all three pages as
		// children.
		for (int i = 0; i < vp.getChildCount(); i++) {
			View page = vp.getChildAt(i);
			if (page instanceof WebView) {
				loaded = shadowOf((WebView) page).getLastLoadedUrl();
			} else {
				page.findViewById(R.id.news_play).performClick();
				Intent player = shadowOf(news).getNextStartedActivity();
				assertEquals(MediaPlayerActivity.class.getName(),
						player.getComponent().getClassName());
				// Keyed by url: the .mp4 must be sent as video and the .mp3 as audio.
				played.put(player.getStringExtra("URL"), player.getBooleanExtra("VIDEO", false));
			}
		}
		assertEquals(PAGE, loaded);
		Map<String, Boolean> want = new HashMap<String, Boolean>();
		want.put(VIDEO, true);
		want.put(AUDIO, false);
		assertEquals(want, played);
		assertEquals(View.VISIBLE, next.getVisibility());
	}

	@Test
	public void failedFetchHidesArrowsAndCloseCloses() throws Exception {
		backend.stop();
		NewsActivity news = openNews();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("获取新闻列表失败，请检查网络连接", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, news.findViewById(R.id.newsactivity_back).getVisibility());
		assertEquals(View.INVISIBLE, news.findViewById(R.id.newsactivity_next).getVisibility());
		// Clicking an arrow after a failed fetch must do nothing harmful, and the close button
		// must still finish the screen.
		news.findViewById(R.id.newsactivity_next).performClick();
		news.findViewById(R.id.hc_back).performClick();
		assertTrue(news.isFinishing());
	}
}
