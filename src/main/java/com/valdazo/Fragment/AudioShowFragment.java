/*
 * Shows one audio item loaded from the backend. Once the activity exists and the fragment is
 * visible, initData wires the play button and seek bar to a Player, then getContent requests the
 * item over HTTP. On success showData keeps the audio URL in mUrl, and showBasicInfo fills the
 * text views, stores share fields on the host activity and makes the seller line open seller
 * details. The click handler, onPause and setUserVisibleHint all set the Player's paused flag, so
 * a later click either resumes or restarts from mUrl.
 */
package com.valdazo.Fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.valdazo.Activity.FragmentActivityBase;
import com.valdazo.Activity.R;
import com.valdazo.Activity.SellerDetailsActivity;
import com.valdazo.base.BaseFragment;
import com.valdazo.common.Player;
import com.valdazo.widget.IconButton;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioShowFragment extends BaseFragment {
    private String Tag = "ShowAudioActivity";
    private boolean mViewIsInit = false;

	private int code;
	private String id;
	/**
	 * The id is placed in the request query, so it must be set before getContent runs.
	 */
	public void setCodeAndId(int code, String id) {
		this.code = code;
		this.id = id;
	}

	// detail text views
	private TextView textViewSellerCode;
	private TextView textViewPublishedOn;
	private TextView textViewDescription;

	private IconButton btnPlayUrl;// player start button;
	
	// player object
	private Player player;
	private SeekBar skbProgress; // audio seekbar

	public static final int MSG_PLAY_FINISHED = 1;
	protected String backendHandler = "";

	/**
	 * Audio URL from the last parsed response; it is null until showData succeeds, and the play
	 * button passes it to playUrl when nothing is paused.
	 */
	private String mUrl;

	@Override
	public View initView() {
		return mLayoutInflater.inflate(R.layout.showaudio, null);
	}

	private boolean mIsInitData;
	private boolean mActivityCreate;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivityCreate = true;
		initData();
	}

	@Override
	public void initData() {
		super.initData();
		// Views are bound and the request is sent once, only after onActivityCreated and while
		// mIsVisibleToUser is true; mIsInitData is set before the work, so repeat calls return
		// early.
		if (!mActivityCreate || !mIsVisibleToUser || mIsInitData)
			return;
		mIsInitData = true;

		initControls();
		textViewSellerCode = (TextView) mRootView.findViewById(R.id.sellercode);
		textViewPublishedOn = (TextView) mRootView.findViewById(R.id.publishedOn);
		textViewDescription = (TextView) mRootView.findViewById(R.id.description);

		getContent();
	}

	private void initControls() {
		btnPlayUrl = (IconButton) mRootView.findViewById(R.id.btnPlayUrl);
		btnPlayUrl.setOnClickListener(new ClickEvent());
        skbProgress = (SeekBar) mRootView.findViewById(R.id.skbProgress);
		skbProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());
		// The Player is created only here, so player stays null until initData passes its guard,
		// which is why onPause and setUserVisibleHint check it.
		player = new Player(skbProgress,mHandler);
	}

	private void getContent() {
		Bundle bundle = getActivity().getIntent().getExtras();
		// action "u" selects the ushow backend handler.
		
		if(bundle!=null){
			// Without extras, backendHandler stays as its initial value and is used as the path
			// segment.
			backendHandler = "u".equalsIgnoreCase(bundle.getString("action")) ? "ushowdetails"
					: "showdetails";
		}

		String url = "https://%s/http/%s?id=%s";
		url = String.format(url, super.getHostIp(),backendHandler, id);
		url = super.appendCommonUrlPara(url);

		String languageCountry = super.getLanguageEnv();

		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Accept-Language", languageCountry);
		client.get(url,new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] response) {
				response.toString();
				// Decodes the body with the platform default charset.
				String text = new String(response);
				showData(text);
				// The indicator is hidden only after the views are filled.
				hideIndicator();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,	byte[] errorResponse, Throwable e) {
				showErrorWithRetry();
			}

			@Override
			public void onRetry(int retryNo) {

			}
		});
	}

	// resolve url content and bind it with page elements
	private void showData(String text) {
		LinearLayout body = (LinearLayout) mRootView.findViewById(R.id.body);
		body.setVisibility(View.VISIBLE);
			try{
				JSONObject mainBody = new JSONObject(text);
				// A missing showBody or url key throws JSONException, which is only logged; mUrl
				// keeps its old value and the already visible body keeps its empty text views.
				JSONObject showBody = (JSONObject)mainBody.get("showBody");
				
				String url = showBody.getString("url");

				mUrl = url;

				// showBasicInfo parses the whole raw text again, not just showBody.
				showBasicInfo(text);
			}catch(JSONException ex){
				ex.printStackTrace();
			}
	}

	
	// player setting
	protected void play(String url) {
		player.playUrl(url);
   }
	// changed icon
	private void switchIcon(boolean isPause) {
		// true shows the play icon and false the pause icon.
		int ico = isPause ? R.drawable.bt_mv_play_nor
				: R.drawable.bt_mv_pause_press;
		Drawable drawable = getResources().getDrawable(ico);
		// setCompoundDrawables draws nothing without bounds, so the drawable's minimum size is set
		// first.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		btnPlayUrl.setCompoundDrawables(drawable, null, null, null);
	}

	// when the fragment is paused, pause the audio
	@Override
	public void onPause() {
		super.onPause();
		// The paused flag is true if audio was playing or was already paused. A later click then
		// resumes with play(); otherwise it reloads mUrl from the start.
		if(player!=null && player.mediaPlayer != null){
			if (player.mediaPlayer.isPlaying() || player.isPaused()) {
				player.setPaused(true);
			} else {
				player.setPaused(false);
			}
			player.pause();
			// swith image
			switchIcon(true);
		}
	}
		
	// when the user swipe between fragments, stop playing the audio.
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// Acts only after the content has been set up, then repeats the same pause-and-flag steps
		// as onPause.
		if (!isVisibleToUser && mActivityCreate && mIsInitData)
			if(player!=null && player.mediaPlayer != null){
				if (player.mediaPlayer.isPlaying() || player.isPaused()) {
					player.setPaused(true);
				} else {
					player.setPaused(false);
				}
				player.pause();
				// swith image
				switchIcon(true);
			}
	}

	// Handler used for handle the play finished message.
	private Handler mHandler = new Handler(){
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

	// click event
	class ClickEvent implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// This toggles playback. A playing player is paused and flagged. Otherwise play()
			// resumes if the paused flag is set, or mUrl starts from the beginning. Only the pause
			// branch passes true to switchIcon, so the pause icon shows while audio plays.
			if (view == btnPlayUrl) {
				boolean paused = false;
				boolean isPlaying = player.mediaPlayer.isPlaying();
				if (isPlaying) {
					player.pause();
					player.setPaused(true);
					paused = true;
				} else {
					if (player.isPaused()) {
						player.play();
					} else {
						player.playUrl(mUrl);
					}
					player.setPaused(false);
				}
				switchIcon(paused);
			}
		}
	}

	// seekbar progress change
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		int progress;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			// This maps the bar position to milliseconds. With max 100 and a 200000 ms track,
			// progress 25 gives 25*200000/100 = 50000.
			this.progress = progress * player.mediaPlayer.getDuration()
					/ seekBar.getMax();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Seeking happens only when the drag ends, using the last value stored by
			// onProgressChanged.
			player.mediaPlayer.seekTo(progress);
		}
	}

	// Store the share information on the hosting activity.
	protected void setShareInfo(String returnJson) {
		try {

			JSONObject obj = new JSONObject(returnJson);
			if (obj != null) {

				// The host activity must be a FragmentActivityBase.
				FragmentActivityBase activity = (FragmentActivityBase) getActivity();
				// Each getString throws on a missing key, so any fields set before that key stay
				// on the activity.
				activity.mShareTitle = obj.getString("shareTitle");
				activity.mShareContent = obj.getString("shareContent");
				activity.mShareLogoUrl = obj.getString("shareLogoUrl");

				activity.mShareTargetUrl = obj.getString("shareTargetUrl");

			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	public void showBasicInfo(String returnJson) {
		setShareInfo(returnJson);
		try {

			JSONObject obj = new JSONObject(returnJson);
			if (null != obj) {
				
				JSONObject showBody = (JSONObject) obj.get("showBody");
				
				// sellerCode comes from the top level, while description and publishedOn come from
				// showBody.
				final String sellerCode = obj.getString("sellerCode");

				String description = showBody.getString("description");
				String publishedOn = showBody.getString("publishedOn");

				textViewSellerCode.setText(sellerCode);
				textViewPublishedOn.setText(publishedOn);
				textViewDescription.setText(description);
				// The click handler is attached only after the text is bound, and it captures this
				// seller code.
				initClick(sellerCode);

			}
		} catch (JSONException e) {

			e.printStackTrace();
		}

	}

	protected void initClick(final String sellerCode) {

		LinearLayout sellerCodeline = (LinearLayout) mRootView.findViewById(R.id.sellercodeline);
		sellerCodeline.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SellerDetailsActivity.class);
				
				Bundle bundle = new Bundle();
				bundle.putString("sellerCode", sellerCode);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

}
