/*
 * Opens a screen that plays a fixed video from the app's host and can show "about" data. onCreate
 * sets up the layout and gestures and starts playback. getContent, which runs here only through
 * retry, fetches the about JSON, shows it with showData and caches the raw text under the key
 * "About"; if the request fails, the cached copy is shown instead. Only when there is no cache
 * does the retry error appear.
 */
package com.valdazo.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.valdazo.R;
import com.valdazo.common.Define;
import com.valdazo.db.DbHelper;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoActivity extends FragmentActivityBase {

	public static void main(String[] args) {
		
	}
	
	/**
	 * Reruns the about request; onCreate itself only starts the video.
	 */
	public void retry(){
		getContent();
	}
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.video);        
        super.initGesture();
        setCustomTitle(R.string.about);
        play();
	}
	
	private void play(){
		// Fixed video path; the host from the base class fills the %s.
		String url = "https://%s/data/ugc/show/134.mp4";
		Uri uri = Uri.parse(String.format(url, super.getHostIp()));  
		VideoView videoView = (VideoView) this.findViewById(R.id.videoView1);  
		//使用MediaController控制视频的播放、暂停、快进  
		videoView.setMediaController(new MediaController(this));  
		videoView.setVideoURI(uri);  
		// Playback starts once VideoView has prepared the stream, so it is safe to call right
		// after setting the URI.
		videoView.start();  
		//Focus设为该VideoView获取  
		videoView.requestFocus();  	
	}
	
	
	private void getContent() {

		// 服务器地址
		String url = "https://%s/http/about";
		url = String.format(url, super.getHostIp());
		url = super.appendCommonUrlPara(url);

		// The language is sent as an Accept-Language header built from the base class's language
		// setting.
		String languageCountry = super.getLanguageEnv();
		// 传递的参数
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Accept-Language", languageCountry);
		
		client.get(url, new AsyncHttpResponseHandler(){ 
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				// json数据
				String text = new String(response);
				showData(text);
				VideoActivity.this.findViewById(R.id.aboutdata).setVisibility(LinearLayout.VISIBLE);
				hideIndicator();
				
				// The cache is written only after a successful display, so a later failed request
				// can reuse this text.
				DbHelper.addCache(VideoActivity.this, "About", text);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				// 请求失败
				String content = DbHelper.getCache(VideoActivity.this, "About");
				if (content != null) {
					VideoActivity.this.findViewById(R.id.aboutdata).setVisibility(LinearLayout.VISIBLE);
					hideIndicator();
					showData(content);
				} else {
					showErrorWithRetry();
				}
			}

			@Override
			public void onStart() {
				// 开始请求
				super.onStart();
			}

			@Override
			public void onRetry(int retryNo) {
				// 重试
			}

		});

	}
	
	/**
	 * Fills the summary, version and homepage views; a missing key throws JSONException, which is
	 * only printed, leaving any views set before it in place.
	 */
	private void showData(String string) {
		
		LinearLayout layout;
		layout = (LinearLayout) this.findViewById(R.id.aboutdata);
		layout.setVisibility(LinearLayout.VISIBLE);
		
		try {

			JSONObject result = new JSONObject(string);
			String summary = result.getString("summary");
			TextView textViewSummary = (TextView) this.findViewById(R.id.summary);
			textViewSummary.setText(summary);
			
			// The version shown is the installed app's own, not a value from the server.
			String version = Define.getVerName(this);
			TextView textViewVersion = (TextView) this.findViewById(R.id.version);
			textViewVersion.setText(version);
						
			// Declared final so the click listener below can capture it.
			final String homepage = result.getString("homepage");
			TextView textViewHomepage = (TextView) this.findViewById(R.id.homepage);
			
			// The homepage value is rendered as HTML for display, while a click opens the raw
			// string as a URI.
			Spanned html = Html.fromHtml("" + homepage + "");
			textViewHomepage.setText(html);
			
			textViewHomepage.setOnClickListener(new View.OnClickListener() {

		        @Override
		        public void onClick(View v) {

					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(homepage));
					startActivity(i);
		        }
		    });
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}

	}
}
