/*
 * Plays one audio or video stream whose URL and video flag arrive as intent extras, which the
 * static playVideo and playAudio launchers fill in. onCreate builds the MediaPlayer, registers the
 * activity as its listeners and sets the data source. surfaceCreated attaches the surface and
 * starts asynchronous preparation. onPrepared sizes the surface to fit the display, shows the
 * control and starts playback. The control button toggles pause and play. Completion, a player
 * error, the back key, the close button and onPause all end the screen.
 */
package com.raldetix.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telrifen.R;

import java.io.IOException;

/**
 * 播放音频&视频
 *
 */
public class MediaPlayerActivity extends Activity implements
		OnCompletionListener, OnErrorListener, OnInfoListener, OnPreparedListener, OnSeekCompleteListener,
		OnVideoSizeChangedListener, SurfaceHolder.Callback, OnClickListener {

	/**
	 * Created in onCreate and released by onBackPressed or the close button; every callback below
	 * acts on this instance.
	 */
	private MediaPlayer player;
	private SurfaceView surfaceView;
	private SurfaceHolder holder;
	private ImageView controller;
	private ImageView loading;
	private ImageView mediapalyerback;
	private ImageView goback;
	private Display currDisplay;

	/**
	 * Read from the "VIDEO" extra and used only in onPrepared, to choose between the video view
	 * and the listening image.
	 */
	private boolean isVideo = false;
	/**
	 * Only read in surfaceCreated, where it chooses between restarting the player and preparing
	 * it.
	 */
	private boolean prepared = false;
	/**
	 * Set in onPrepared to the surface size after scaling to the display, not the raw video size.
	 */
	private int vWidth, vHeight;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mediaplayer_activity);
		
		// The intent must carry extras holding "URL" and "VIDEO", as both launchers supply; for an
		// intent without extras getExtras returns null and the next line throws.
		Bundle bundle = this.getIntent().getExtras();
		isVideo = bundle.getBoolean("VIDEO");
		surfaceView = (SurfaceView) this.findViewById(R.id.video_surface);
		mediapalyerback = (ImageView) this.findViewById(R.id.media_player_back);
		mediapalyerback.setVisibility(View.INVISIBLE);
		loading = (ImageView) this.findViewById(R.id.media_loading);
		controller = (ImageView) this.findViewById(R.id.media_player_controller);
		controller.setOnClickListener(this);
		goback = (ImageView) this.findViewById(R.id.media_player_bt_close);
		goback.setVisibility(View.VISIBLE);
		// Preparation waits for these surface callbacks, so nothing plays until the surface
		// exists.
		holder = surfaceView.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		player = new MediaPlayer();
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnInfoListener(this);
		player.setOnPreparedListener(this);
		player.setOnSeekCompleteListener(this);
		player.setOnVideoSizeChangedListener(this);
		
		String url = bundle.getString("URL");
		try {
			// The play/pause control stays hidden until onPrepared. If setDataSource fails, the
			// error toast shows and the screen closes, releasing the player.
			controller.setVisibility(View.INVISIBLE);
			player.setDataSource(url);
		} catch (IllegalArgumentException | IllegalStateException | IOException e) {
			e.printStackTrace();
			// Calling onError by hand reuses its log and toast for a bad source; onBackPressed
			// then releases the player and finishes the screen.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			onBackPressed();
		}
		
		// onPrepared divides by this display's size; it is set here, before the surface exists, so
		// it is in place when preparation completes.
		currDisplay = getWindowManager().getDefaultDisplay();

		goback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The player is stopped before it is released, so playback ends before its
				// resources are freed.
				if (player != null) {
					player.stop();
					player.release();
				}
				MediaPlayerActivity.this.finish();
			}
		});
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.v("Surface Change:::", "surfaceChanged called");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// 设置视频显示载体
		player.setDisplay(holder);
		// With prepared true the player resumes at once and the control shows the stop icon;
		// otherwise prepareAsync returns immediately and onPrepared runs when the stream is ready.
		if (prepared) {
			if (player != null && controller != null) {
				player.start();
				controller.setBackgroundResource(R.drawable.bt_stop);
			}
		} else {
			// 准备视频
			player.prepareAsync();
		}
		// The loading image and backdrop cover the wait for preparation; for video, onPrepared
		// hides both again.
		loading.setVisibility(View.VISIBLE);
		mediapalyerback.setVisibility(View.VISIBLE);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.v("Surface Destory:::", "surfaceDestroyed called");
		// Only the loading image is hidden; the player itself is left as it is.
		loading.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v("Video Size Change", "onVideoSizeChanged called");
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Log.v("Seek Completion", "onSeekComplete called");
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		vWidth = player.getVideoWidth();
		vHeight = player.getVideoHeight();

		// Scaling divides both sides by the larger ratio, so the longer side fills the display and
		// the aspect ratio is kept. Example: 1280x720 video on a 720x1280 display gives ratios
		// 1.778 and 0.5625, and a surface of 720x405.
		float wRatio = (float) vWidth / (float) currDisplay.getWidth();
		float hRatio = (float) vHeight / (float) currDisplay.getHeight();

		// 选择大的一个进行比例缩放
		float ratio = Math.max(wRatio, hRatio);
		// A stream with no video track reports 0x0, so ratio is 0, 0/0 is NaN, and the cast gives
		// 0; audio therefore gets a zero-size surface. A ratio below 1 enlarges a small video.
		vWidth = (int) Math.ceil((float) vWidth / ratio);
		vHeight = (int) Math.ceil((float) vHeight / ratio);

		// 设置surfaceView的布局参数
		RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(vWidth, vHeight);
		para.addRule(RelativeLayout.CENTER_IN_PARENT);
		surfaceView.setLayoutParams(para);

		// Video hides the backdrop and loading image; audio keeps the loading image and swaps it
		// for the listening picture.
		if (isVideo) {
			// 播放视频
			// 因为前面设置了surfaceView的布局参数，所以这里可以直接播放
			mediapalyerback.setVisibility(View.GONE);
			loading.setVisibility(View.INVISIBLE);
		} else {
			// 播放音频
			loading.setVisibility(View.VISIBLE);
			loading.setBackgroundResource(R.drawable.listening);
		}
		// The control first becomes visible here, showing the stop icon because playback starts on
		// the next line.
		controller.setVisibility(View.VISIBLE);
		controller.setBackgroundResource(R.drawable.bt_stop);
		player.start();
	}

	@Override
	public boolean onInfo(MediaPlayer player, int whatInfo, int extra) {
		// Returning false reports that no info event is handled here.
		return false;
	}

	@Override
	public void onBackPressed() {
		// The release lets the player free its resources before finish; onPause and the failure
		// path in onCreate both end the screen through this method.
		if (player != null) {
			player.release();
		}
		this.finish();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.v("Play Error:::", "onError called");
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			Log.v("Play Error:::", "MEDIA_ERROR_SERVER_DIED");
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			Log.v("Play Error:::", "MEDIA_ERROR_UNKNOWN");
			break;
		default:
			break;
		}
		Toast.makeText(MediaPlayerActivity.this,"播放出现错误", Toast.LENGTH_LONG).show();
		// Per the MediaPlayer contract, returning false from a player error makes the player call
		// onCompletion next, which finishes the screen.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.v("Play Over:::", "onComletion called");
		// Playing to the end closes the screen; there is no replay.
		this.finish();
	}

	@Override
	public void onClick(View v) {
		// The icon shows the action the next tap takes: bt_start while paused, bt_stop while
		// playing.
		if (player != null && player.isPlaying()) {
			controller.setBackgroundResource(R.drawable.bt_start);
			player.pause();
		} else if (player != null && !player.isPlaying()) {
			controller.setBackgroundResource(R.drawable.bt_stop);
			player.start();
		}
	}
	
	/**
	 * 播放器退出销毁Activity
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Any loss of foreground releases the player and finishes, so a backgrounded screen never
		// resumes playback.
		this.onBackPressed();
	}

	/**
	 * 调用播放视频的Activity
	 * 
	 * @param context
	 * @param url
	 */
	public static void playVideo(Context context, String url) {
		// The URL extra becomes the data source, and VIDEO set to true selects the video layout in
		// onPrepared.
		Intent i = new Intent(context, MediaPlayerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("URL", url);
		bundle.putBoolean("VIDEO", true);
		i.putExtras(bundle);
		context.startActivity(i);
	}

	/**
	 * 调用播放音频的Activity
	 * 
	 * @param context
	 * @param url
	 */
	public static void playAudio(Context context, String url) {
		// Same as playVideo except VIDEO is false, which in onPrepared keeps the listening image
		// on screen.
		Intent i = new Intent(context, MediaPlayerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("URL", url);
		bundle.putBoolean("VIDEO", false);
		i.putExtras(bundle);
		context.startActivity(i);
	}
}
