/*
 * Lets the user choose an order search radius around a given position, shows it on a Baidu map,
 * and saves it to the server. initIntent reads the position from the "latlon" extra and the
 * previous radius in metres. initView sets up the map and seek bar and restores the earlier
 * choice. The radio buttons in myClick and the seek bar both set the radius field in kilometres,
 * and seek-bar changes also redraw the circle and zoom. Save sends the radius in metres with the
 * SetRadius command and shows the server's resultDesc.
 */
package com.valdazo.Activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valdazo.common.Define;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersRadiusActivity extends FragmentActivityBase implements SeekBar.OnSeekBarChangeListener,
																			View.OnClickListener {

	private LinearLayout mLl_select_options;
	private LinearLayout mLl_seek_bar;
	private SeekBar mSb_distance;
	private TextView mTv_seek_bar_diatance;
	private MapView main_map_view;
	private BaiduMap mBaiduMap;
	/**
	 * The circle now drawn. It is kept so the next redraw can remove it, while the location marker
	 * is left in place.
	 */
	private Overlay overlay;
	private double mLatitude;
	private double mLongitude;
	
	/**
	 * The radius from the intent, in metres. The next field is whole kilometres by integer
	 * division, so 2500 m gives 2.
	 */
	private int mOldRadius;
	private int mOldRadiusByKm;
	/**
	 * Held in kilometres. submitRadius turns it into metres.
	 */
	private int radius = 0;//0 表示不限距离
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orders_radius);
		Button saveBtn = (Button)findViewById(R.id.save);
		saveBtn.setOnClickListener(this);
		initIntent();
		initView();
		addMyLocaltionIcon();
	}
	
	private void initIntent() {
		Intent mapIntent = getIntent();
		String lonAndLat = mapIntent.getStringExtra("latlon");
		// The extra must be present and hold at least two parts separated by spaces, longitude
		// first. "116.4 39.9" gives longitude 116.4 and latitude 39.9.
		String[] lonLatArray = lonAndLat.split(" ");
		String lonStr = lonLatArray[0];
		String latStr = lonLatArray[1];
		mLatitude = Double.parseDouble(latStr);
		mLongitude = Double.parseDouble(lonStr);
		Log.e("TAG","mLatitude:mLongitude=="+mLatitude+mLongitude);
		mOldRadius = mapIntent.getIntExtra("radius",0);
		mOldRadiusByKm = mOldRadius/1000;
	}

	private void initView() {
		setCustomTitle(R.string.title_orders_radius);
		mLl_select_options = (LinearLayout)findViewById(R.id.ll_select_options);
		mLl_seek_bar = (LinearLayout)findViewById(R.id.ll_seek_bar);
		mSb_distance = (SeekBar) findViewById(R.id.sb_distance);
		mTv_seek_bar_diatance = (TextView)findViewById(R.id.tv_seek_bar_diatance);
		main_map_view = (MapView)findViewById(R.id.main_map_view);
		mSb_distance.setOnSeekBarChangeListener(this);
		mBaiduMap = main_map_view.getMap();
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		mBaiduMap.setMyLocationEnabled(true);
		// Every zoom that setCenterShow is given (9 to 15) is within this range.
		mBaiduMap.setMaxAndMinZoomLevel(8, 15);
		
		addMyLocaltionIcon();
		if (mOldRadiusByKm > 0) {
			// setProgress calls onProgressChanged when the value changes, which zooms, draws the
			// circle and sets radius.
			mSb_distance.setProgress(mOldRadiusByKm);
			initRadioGroup();
		}else {
			// With no earlier radius, the map shows a 1000 m circle at the closest zoom.
			setCenterShow(15);
			drawCircle(1000);
		}
	}
	
	private void initRadioGroup() {
		// Picks the button that matches the earlier radius: 5 and 10 km have their own buttons,
		// and any other value selects custom.
		if (mOldRadiusByKm == 0) {
			RadioButton rb = (RadioButton)findViewById(R.id.btn_unlimited);
			rb.setChecked(true);
		}else if (5 == mOldRadiusByKm) {
			RadioButton rb = (RadioButton)findViewById(R.id.btn_five_km);
			rb.setChecked(true);
		}else if (10 == mOldRadiusByKm) {
			RadioButton rb = (RadioButton)findViewById(R.id.btn_ten_km);
			rb.setChecked(true);
		}else {
			RadioButton rb = (RadioButton)findViewById(R.id.btn_custom);
			rb.setChecked(true);
		}
	}

	/**
	 * Fixed choices hide the seek bar. radius is assigned after setProgress because setProgress
	 * can call onProgressChanged, which writes its own value. For unlimited the listener would set
	 * 1, and the line after it sets 0. Custom only shows the seek bar and keeps the current
	 * radius.
	 */
	@SuppressLint("ResourceAsColor") public void myClick(View v) {
		switch (v.getId()) {
		case R.id.btn_five_km:
			mLl_seek_bar.setVisibility(View.GONE);
			mSb_distance.setProgress(5);
			radius = 5;
			break;
		case R.id.btn_ten_km:
			mLl_seek_bar.setVisibility(View.GONE);
			mSb_distance.setProgress(10);
			radius = 10;
			break;
		case R.id.btn_unlimited:
			mLl_seek_bar.setVisibility(View.GONE);
			mSb_distance.setProgress(1);
			radius = 0;
			break;
		case R.id.btn_custom:
			mLl_seek_bar.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	
	/**
	 * Larger distances pick a wider view. Progress 30 gives zoom 11, a "30KM" label, a 30000 m
	 * circle and radius 30. Values above 100 leave the zoom as it is.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		//设置坐标地图的显示级别
		if (progress == 1) {
			setCenterShow(15);
		}else if (progress >1 && progress <= 5) {
			setCenterShow(13);
		}else if (progress > 5 && progress <= 10) {
			setCenterShow(12);
		}else if (progress > 10 && progress <= 20) {
			setCenterShow(12);
		}else if (progress > 20 && progress <= 50) {
			setCenterShow(11);
		}else if (progress > 50 && progress <= 60) {
			setCenterShow(10);
		}else if (progress > 60 && progress <= 100) {
			setCenterShow(9);
		}
		// Removing the old circle first keeps just one circle on the map.
		if (overlay != null) {
			overlay.remove();
		}
		// Progress 0 is treated as 1 km: label "1KM", a 1000 m circle and radius 1.
		if (progress == 0) {
			mTv_seek_bar_diatance.setText("1KM");
			drawCircle(1000);
			radius = 1;
		}else {
			mTv_seek_bar_diatance.setText(""+progress+"KM");
			drawCircle(progress*1000);
			radius = progress;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// MapView needs the activity's resume, pause and destroy calls passed on to it.
		main_map_view.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		main_map_view.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		main_map_view.onDestroy();
	}
	
	private void setCenterShow(int zoom) {
		// Always centres on the position read from the intent, at the given zoom.
		LatLng cenpt = new LatLng(mLatitude, mLongitude);
		MapStatus mMapStatus = new MapStatus.Builder()
        .target(cenpt)
        .zoom(zoom)
        .build();
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
		mBaiduMap.setMapStatus(mMapStatusUpdate);
		
	}
	
	private void addMyLocaltionIcon() {
		LatLng cenpt = new LatLng(mLatitude, mLongitude);
		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.localtion);
		OverlayOptions option = new MarkerOptions()
		.position(cenpt)
		.icon(bitmap);
		mBaiduMap.addOverlay(option);
	}
	
	/**
	 * This radius is in metres and hides the kilometre field of the same name.
	 */
	private void drawCircle(int radius) {
		LatLng llCircle = new LatLng(mLatitude, mLongitude);
		OverlayOptions ooCircle = new CircleOptions().fillColor(Color.parseColor("#201296db"))
		.center(llCircle).stroke(new Stroke(5, Color.parseColor("#1296db"))).radius(radius);
		overlay = mBaiduMap.addOverlay(ooCircle);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.save:
			submitRadius();
			break;

		default:
			break;
		}	
	}
	private void submitRadius() {
		String url = "https://%s/http/my";
		url = String.format(url, super.getHostIp());
		url = super.appendCommonUrlPara(url);
		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);
		RequestParams params = new RequestParams();
		params.put("command", Define.Command.SetRadius.getCode());
		// Kilometres to metres: 5 becomes 5000, and unlimited is sent as 0.
		params.put("Radius", radius*1000);
		super.addAuthPara(params);
		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				
				showErrorTipDialog(R.string.error_network_problem);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				
				final String text = new String(response);
				
				// The server's resultDesc is shown to the user. A body that is not valid JSON is
				// only logged.
				try {
					JSONObject jsonObject = new JSONObject(text);
					String resultId = jsonObject.getString("resultId");
					String resultDesc = jsonObject.getString("resultDesc");
					showTip(resultDesc);
				} catch (JSONException e) {
					e.printStackTrace();
				} 			
			}
			@Override
			public void onRetry(int retryNo) {
				// called when request is retried
			}
		});
	}
	
	
}
