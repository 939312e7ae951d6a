/*
 * Plays a remote video onto a SurfaceView from a detail record fetched from the backend. The fetch
 * runs in onResume rather than onCreate, so every return to the screen resets the layout and
 * fetches again. On success it builds a new VideoPlayer, seek bar and button. The play button
 * toggles pausing, resuming and starting from mUrl, the handler switches the icon back on
 * MSG_PLAY_FINISHED, and failures offer a retry that repeats the fetch.
 */
package com.valdazo.Activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.valdazo.common.VideoPlayer;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowVideoActivity extends ShowBaseActivity {

	public static final int MSG_PLAY_FINISHED = 1;

	private SurfaceView surfaceView;
	private VideoPlayer player;
	private SeekBar skbProgress;
	private Button btnPlayUrl;
	private String mUrl;

	private String Tag = "ShowVideoActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 无title
		setContentView(R.layout.showvideo);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Setting the layout again gives fresh views, so showData must run to bind them and make
		// the body visible.
		setContentView(R.layout.showvideo);
		setCustomTitle(R.string.playvideo);
		
		mUrl = "";
		
		getContent();
	}

	@Override
	public void onPause() {
		super.onPause();
		// 暂停
		if (null != player) {
			// The paused flag ends false either way. onResume fetches the content again and builds
			// a new player when it arrives, so this one is reset: a start still being prepared is
			// dropped and the stream freed.
			if (player.mediaPlayer.isPlaying()) {
				player.setPaused(false);
			} else {
				player.setPaused(false);
			}
			player.pause();
			player.mediaPlayer.reset();

			switchIcon(true);
		}
	}

	@Override
	public void retry() {
		getContent();
	}

	private void initControls() {
		btnPlayUrl = (Button) findViewById(R.id.btnPlayUrl);
		btnPlayUrl.setOnClickListener(new ClickEvent());
		skbProgress = (SeekBar) findViewById(R.id.skbProgress);
		skbProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		// mHandler is a field created with the instance, so it is ready here; each successful
		// fetch replaces the previous player reference.
		player = new VideoPlayer(surfaceView, skbProgress, mHandler);
	}

	private void getContent() {
		String id = "0";
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			id = bundle.getString("id");
		}

		// For example, id "7" with handler "ushowdetails" gives the path /http/ushowdetails?id=7;
		// without extras the id is "0".
		String url = "https://%s/http/%s?id=%s";
		url = String.format(url, super.getHostIp(), backendHandler, id);
		url = super.appendCommonUrlPara(url);

		String languageCountry = super.getLanguageEnv();

		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Accept-Language", languageCountry);
		client.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
			}

			@Override
			public void onRetry(int retryNo) {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String data = new String(responseBody);
				showData(data);

				hideIndicator();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				showErrorWithRetry();
			}

		});
	}

	private void showData(String data) {
		initControls();
		// The detail fields are filled before the URL is read; if showBody or url is missing, mUrl
		// stays empty.
		super.showBasicInfo(data);
		findViewById(R.id.body).setVisibility(View.VISIBLE);

		try {
			JSONObject result = new JSONObject(data);
			String url = ((JSONObject) result.get("showBody")).getString("url");
			mUrl = url;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void play(String url) {
		player.playUrl(url);
	}

	// 处理播放结束消息的handler
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PLAY_FINISHED:
				Log.v(Tag, "finished");
				switchIcon(true);
				break;
			}
		}
	};

	private void switchIcon(boolean paused) {
		int id = R.drawable.bt_mv_pause_press;
		if(paused) {
			id = R.drawable.bt_mv_play_nor;
		}
		Drawable img = getResources().getDrawable(id);
		// setCompoundDrawables needs bounds on the drawable, so they are set to its minimum size.
		img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
		btnPlayUrl.setCompoundDrawables(img, null, null, null);
	}

	class ClickEvent implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v == btnPlayUrl) {
				boolean bPauseCurrently = false;
				// Playing pauses and shows the play icon, a paused player resumes, and otherwise
				// the video starts from mUrl. The last two clear the paused flag and show the
				// pause icon.
				if (player.mediaPlayer.isPlaying()) {
					player.pause();
					player.setPaused(true);
					bPauseCurrently = true;
				} else {
					if (player.isPaused()) {
						player.play();
						bPauseCurrently = false;
					} else {
						String url = mUrl;
						player.playUrl(url);

						bPauseCurrently = false;
					}
					player.setPaused(false);
				}

				switchIcon(bPauseCurrently);
			}
		}
	}

	// 拖动进度条调节播放进度
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		int progress;

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Multiplying first keeps integer precision: max 100, position 40 and a 90000 ms video
			// give 36000 ms.
			this.progress = progress * player.mediaPlayer.getDuration() / seekBar.getMax();
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			// Seeking waits for the drag to end, so only the last position is applied.
			player.mediaPlayer.seekTo(progress);
		}
	}

}
