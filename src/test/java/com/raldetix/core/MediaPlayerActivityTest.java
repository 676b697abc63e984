/*
 * Robolectric tests for MediaPlayerActivity. play registers a 1280x720 medium with
 * ShadowMediaPlayer, starts the activity through playVideo or playAudio, and creates its surface,
 * so playback can begin. The tests then cover scaling, the play/pause toggle, closing at the end
 * of the medium, the audio view, and the error toast for a playback error and for a url that can't
 * be read.
 */
package com.raldetix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.telrifen.AppTestBase;
import com.telrifen.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * A 480dp-wide screen fixes the width that the video is scaled to.
 */
@Config(qualifiers = "w480dp-h800dp")
public class MediaPlayerActivityTest extends AppTestBase {
	private MediaPlayer player;

	/** Opens the player as playVideo/playAudio do, on a 1280x720 medium, and creates its surface. */
	private MediaPlayerActivity play(boolean video, MediaInfo info) throws Exception {
		String url = "http://m.newsportal.example/media/1" + (video ? ".mp4" : ".mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
		// Keeps the created player for the tests to check, and sets the shadow's video size by
		// reflection so the activity sees 1280x720.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> {
			player = p;
			ReflectionHelpers.setField(shadow, "videoWidth", 1280);
			ReflectionHelpers.setField(shadow, "videoHeight", 720);
		});
		Activity from = Robolectric.setupActivity(Activity.class);
		if (video) {
			MediaPlayerActivity.playVideo(from, url);
		} else {
			MediaPlayerActivity.playAudio(from, url);
		}
		// The activity is built from the intent that playVideo or playAudio started, so the test
		// exercises the real extras.
		MediaPlayerActivity a = Robolectric.buildActivity(MediaPlayerActivity.class, nextStarted())
				.setup().get();
		FakeSurfaceHolder holder = shadowOf((SurfaceView) a.findViewById(R.id.video_surface))
				.getFakeSurfaceHolder();
		// Creating the surface lets the activity attach the player and start it.
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
		}
		ShadowLooper.idleMainLooper();
		return a;
	}

	/**
	 * Returns the drawable resource that a view's background was made from.
	 */
	private static int background(MediaPlayerActivity a, int id) {
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void videoIsScaledPlaysTogglesAndClosesAtTheEnd() throws Exception {
		MediaPlayerActivity a = play(true, new MediaInfo(5000, 0));
		View surface = a.findViewById(R.id.video_surface);
		// 1280x720 scaled to a 480 width gives 480 * 720 / 1280 = 270.
		assertEquals(480, surface.getLayoutParams().width);
		assertEquals(270, surface.getLayoutParams().height);
		assertTrue(player.isPlaying());
		assertEquals(View.GONE, a.findViewById(R.id.media_player_back).getVisibility());

		View control = a.findViewById(R.id.media_player_controller);
		assertEquals(View.VISIBLE, control.getVisibility());
		// The first click pauses and shows bt_start. The second resumes and shows bt_stop.
		control.performClick();
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.bt_start, background(a, R.id.media_player_controller));
		control.performClick();
		assertTrue(player.isPlaying());
		assertEquals(R.drawable.bt_stop, background(a, R.id.media_player_controller));

		// The medium lasts 5000 ms, so six seconds reaches its end, and the activity must finish.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertTrue(a.isFinishing());
	}

	@Test
	public void audioShowsListeningAndCloseStops() throws Exception {
		MediaPlayerActivity a = play(false, new MediaInfo(5000, 0));
		assertTrue(player.isPlaying());
		assertEquals(View.VISIBLE, a.findViewById(R.id.media_loading).getVisibility());
		assertEquals(R.drawable.listening, background(a, R.id.media_loading));
		a.findViewById(R.id.media_player_bt_close).performClick();
		assertTrue(a.isFinishing());
		// END means the player was released when the activity closed.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void errorGivesToast() throws Exception {
		MediaInfo info = new MediaInfo(5000, 0);
		// An error is scheduled 1000 ms into the 5000 ms medium. Two seconds of idling passes it.
		info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		play(true, info);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("播放出现错误", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreadableUrlGivesToastAndCloses() throws Exception {
		String url = "http://m.newsportal.example/media/gone.mp4";
		// setDataSource throws for this url, so the player never starts.
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("gone"));
		MediaPlayerActivity.playVideo(Robolectric.setupActivity(Activity.class), url);
		MediaPlayerActivity a = Robolectric.buildActivity(MediaPlayerActivity.class, nextStarted())
				.setup().get();
		assertEquals(View.INVISIBLE, a.findViewById(R.id.media_player_controller).getVisibility());
		assertEquals("播放出现错误", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}
}
