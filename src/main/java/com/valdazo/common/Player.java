/*
 * Plays a media URL through one MediaPlayer and mirrors its progress on a SeekBar. playUrl resets
 * the player and prepares it asynchronously, and onPrepared then calls play. play starts playback
 * and posts a once-a-second tick on the main thread that scales the current position to the bar's
 * range. Buffering updates set the bar's secondary progress. On completion the tick stops, the bar
 * returns to 0 and message code 1 goes to the caller's handler.
 */
package com.valdazo.common;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.SeekBar;

/**
 * Streams a media URL with a MediaPlayer, moves the SeekBar while playing and sends
 * MSG_PLAY_FINISHED to the caller's handler at the end.
 */
public class Player implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnBufferingUpdateListener {
	private static final String TAG = "Player";
	private static final int MSG_PLAY_FINISHED = 1;

	public MediaPlayer mediaPlayer;
	private final SeekBar skbProgress;
	private final Handler mHandler;
	private boolean mPaused = false;
	/**
	 * Bound to the main looper so the progress ticks touch the SeekBar on the UI thread, whichever
	 * thread calls play.
	 */
	private final Handler mTicker = new Handler(Looper.getMainLooper());
	private final Runnable mUpdateProgress = new Runnable() {
		@Override
		public void run() {
			// Reposts itself only while playing, so after pause or completion the tick chain ends
			// on its own.
			if (mediaPlayer.isPlaying()) {
				int duration = mediaPlayer.getDuration();
				// Guards the division below, since a player with no known length can report a
				// duration of zero or less.
				if (duration > 0) {
					// Widening to long keeps position times max from overflowing int: 3,000,000 ms
					// with a max of 1000 is 3e9. Example: 30,000 of 120,000 ms with max 100 gives
					// 25.
					skbProgress.setProgress((int) ((long) mediaPlayer.getCurrentPosition() * skbProgress.getMax() / duration));
				}
				mTicker.postDelayed(this, 1000);
			}
		}
	};

	public Player(SeekBar skbProgress, Handler handler) {
		this.skbProgress = skbProgress;
		mHandler = handler;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
	}

	/** Resumes where pause() stopped. */
	public void play() {
		mediaPlayer.start();
		mTicker.post(mUpdateProgress);
	}

	/** Starts the URL from its beginning; it plays once prepared. */
	public void playUrl(String url) {
		try {
			// reset returns the player to its idle state, so setDataSource is allowed again
			// whatever the previous track left behind.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(url);
			// Returns at once and playback begins in onPrepared; a failure here is only logged.
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "cannot play " + url, e);
		}
	}

	public void pause() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	public boolean isPaused() {
		return mPaused;
	}

	public void setPaused(boolean paused) {
		mPaused = paused;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		play();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mTicker.removeCallbacks(mUpdateProgress);
		skbProgress.setProgress(0);
		mHandler.sendEmptyMessage(MSG_PLAY_FINISHED);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// percent runs from 0 to 100, so with max 1000 and 45 percent the secondary bar sits at
		// 450.
		skbProgress.setSecondaryProgress(skbProgress.getMax() * percent / 100);
	}
}
