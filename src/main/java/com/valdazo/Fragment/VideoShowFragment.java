/*
 * Fetches one show's JSON with the same request as PhotoShowFragment, keeps showBody.url in mUrl
 * and fills the seller line through PhotoShowFragment.showBasicInfo. The button, seekbar and
 * VideoPlayer are built once in initData, just before the first fetch. The button drives the
 * player through its paused flag, and pausePlayer, reached from onPause and from the page being
 * hidden, keeps that flag and the icon in step. mHandler, passed to the player, turns a
 * MSG_PLAY_FINISHED message into the play icon.
 */
package com.valdazo.Fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.valdazo.Activity.FragmentActivityBase;
import com.valdazo.Activity.R;
import com.valdazo.base.BaseFragment;
import com.valdazo.common.VideoPlayer;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video page of the show viewer: loads its show once it is visible and plays showBody.url on a
 * SurfaceView with a play/pause button and a seekbar; leaving the page pauses it.
 */
public class VideoShowFragment extends BaseFragment {
	public static final int MSG_PLAY_FINISHED = 1;

	private int code;
	private String id;
	private boolean mActivityCreate;
	private boolean mIsInitData;

	private VideoPlayer player;
	private Button btnPlayUrl;
	/**
	 * Empty until showData succeeds, so a tap before then hands the empty string to playUrl.
	 */
	private String mUrl = "";

	public void setCodeAndId(int code, String id) {
		this.code = code;
		this.id = id;
	}

	@Override
	public View initView() {
		return mLayoutInflater.inflate(R.layout.show_video, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivityCreate = true;
		initData();
	}

	@Override
	public void initData() {
		super.initData();
		if (!mActivityCreate || !mIsVisibleToUser || mIsInitData)
			return;
		// Set first, so the views, listeners and player below are built only once; retry()
		// refetches without rebuilding them.
		mIsInitData = true;

		btnPlayUrl = (Button) mRootView.findViewById(R.id.btnPlayUrl);
		btnPlayUrl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Three cases: if playing, it pauses and records the pause; if paused, it resumes
				// where it stopped; otherwise it loads mUrl from the beginning.
				if (player.mediaPlayer.isPlaying()) {
					player.pause();
					player.setPaused(true);
					switchIcon(true);
				} else {
					if (player.isPaused()) {
						player.play();
					} else {
						player.playUrl(mUrl);
					}
					player.setPaused(false);
					switchIcon(false);
				}
			}
		});
		SeekBar skbProgress = (SeekBar) mRootView.findViewById(R.id.skbProgress);
		skbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int progress;

			public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
				// Maps the bar position to milliseconds in int arithmetic: value 50 of max 100 on
				// a 200000 ms video gives 100000. Every change, not only the user's, overwrites
				// progress, but only the value at release is used.
				progress = value * player.mediaPlayer.getDuration() / seekBar.getMax();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seeking happens once, when the finger lifts, not on every step of a drag.
				player.mediaPlayer.seekTo(progress);
			}
		});
		SurfaceView surfaceView = (SurfaceView) mRootView.findViewById(R.id.show_video_surface);
		player = new VideoPlayer(surfaceView, skbProgress, mHandler);

		getContent();
	}

	@Override
	protected void retry() {
		getContent();
	}

	private void getContent() {
		String backendHandler = "showdetails";
		Bundle bundle = getActivity().getIntent().getExtras();
		if (bundle != null && "u".equalsIgnoreCase(bundle.getString("action"))) {
			backendHandler = "ushowdetails";
		}
		String url = "https://%s/http/%s?id=%s";
		url = String.format(url, super.getHostIp(), backendHandler, id);
		url = super.appendCommonUrlPara(url);

		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				showData(new String(response));
				hideIndicator();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				showErrorWithRetry();
			}
		});
	}

	private void showData(String text) {
		mRootView.findViewById(R.id.body).setVisibility(View.VISIBLE);
		try {
			JSONObject obj = new JSONObject(text);
			JSONObject showBody = (JSONObject) obj.get("showBody");
			mUrl = showBody.getString("url");
			PhotoShowFragment.showBasicInfo((FragmentActivityBase) getActivity(), mRootView, obj, showBody);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void pausePlayer() {
		// player is null until initData has run, and onPause or a hidden page can come before
		// that.
		if (player != null && player.mediaPlayer != null) {
			// The flag is taken from isPlaying before pausing, so it is true only when something
			// was actually playing; a never-started video keeps false, and the next tap loads mUrl
			// afresh.
			player.setPaused(player.mediaPlayer.isPlaying());
			player.pause();
			switchIcon(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		pausePlayer();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Only a page that has been initialised is paused when swiped away; becoming visible again
		// does not resume it.
		if (!isVisibleToUser && mIsInitData) {
			pausePlayer();
		}
	}

	private void switchIcon(boolean paused) {
		int ico = paused ? R.drawable.bt_mv_play_nor : R.drawable.bt_mv_pause_press;
		Drawable drawable = getResources().getDrawable(ico);
		// setCompoundDrawables draws nothing unless the drawable has bounds, so they are set to
		// its own minimum size.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		btnPlayUrl.setCompoundDrawables(drawable, null, null, null);
	}

	/**
	 * Built with the no-argument Handler, so messages are handled on the thread that creates the
	 * fragment.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_PLAY_FINISHED) {
				switchIcon(true);
			}
		}
	};
}
