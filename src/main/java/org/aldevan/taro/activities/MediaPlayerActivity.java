/*
 * Plays a video in a VideoView with a MediaController. The file is the one named by the
 * "resourceId" extra inside the media resources directory. A tap toggles play and pause. onPause
 * stores the position, and onPrepared seeks back to it when it can. The activity finishes with
 * result 25 when playback completes and 26 when the user presses back.
 */
package org.aldevan.taro.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

import org.aldevan.taro.R;
import org.aldevan.taro.application.Directory;

public class MediaPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener{

	private VideoView mMediaPlayer;
	/**
	 * Playback position in milliseconds; it starts at 0, so the first preparation plays from the
	 * beginning.
	 */
	private int mStartPosition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_player_layout);
		mMediaPlayer = (VideoView) findViewById(R.id.mediaPlayer);
		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(mMediaPlayer);
		Intent intent = getIntent();
		String resourceId = intent.getExtras().getString("resourceId");
		// The path is the directory plus a separator plus the id, parsed as a Uri.
		Uri uri = Uri.parse(Directory.getInstance().getMediaResourcesPath()
				+ File.separator + resourceId);
		mMediaPlayer.setVideoURI(uri);
		mMediaPlayer.setMediaController(mediaController);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setZOrderMediaOverlay(false);
		mMediaPlayer.bringToFront();
		mMediaPlayer.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A press toggles playback and returns true to consume it. A release calls
				// performClick so click handling and accessibility still fire.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mMediaPlayer.refreshDrawableState();
					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.pause();
					} else {
						mMediaPlayer.start();
					}
					return true;
				} 
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.performClick();
				}
				return false;
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMediaPlayer.pause();
		// The position is read after pausing, so it matches where playback stopped.
		mStartPosition = mMediaPlayer.getCurrentPosition();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Seeks to the end before finishing with result 25, which the caller receives on
		// completion.
		mMediaPlayer.seekTo(mMediaPlayer.getDuration());
		setResult(25);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		setResult(26);
		finish();
	}
	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mMediaPlayer.start();
		mMediaPlayer.refreshDrawableState();
		// The seek happens only on seekable media; otherwise playback starts from the beginning.
		if (mMediaPlayer.canSeekForward()) {
			mMediaPlayer.seekTo(mStartPosition);
		}
	}
}
