/*
 * Shows one location on a map view that is built at runtime and added to the "map" layout. From
 * the extras it reads a "bLatLon" string and a "blockName". It centers the map on that point at
 * zoom 15 and adds a draggable marker; tapping the marker toasts the block name. Lifecycle calls
 * are forwarded to the map view so it pauses, resumes and is destroyed with the activity.
 */
package com.valdazo.Activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

public class ShowMapActivity extends FragmentActivityBase {

	private MapView mMapView;
	private BaiduMap mBaiduMap;

	String blockName = "";

	private Marker mMarkerA;

	/**
	 * The marker icon is created once, when the activity instance is constructed.
	 */
	BitmapDescriptor bdA = BitmapDescriptorFactory.fromResource(R.drawable.icon_marka);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 无title
		setContentView(R.layout.showmap);
		setCustomTitle(R.string.viewmap);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String bLatLon = bundle.getString("bLatLon");
			blockName = bundle.getString("blockName");

			// bLatLon 格式为 "经度 纬度"
			double lat = getLat(bLatLon);
			double lon = getLon(bLatLon);

			BaiduMapOptions option = new BaiduMapOptions();

			LatLng p = new LatLng(lat, lon);

			MapStatus mapStatus = new MapStatus.Builder().target(p).build();
			option.mapStatus(mapStatus);

			// The view is built with the initial status in its options, so it opens centered on
			// the point.
			mMapView = new MapView(this, option);

			LinearLayout layout = (LinearLayout) findViewById(R.id.map);
			layout.addView(mMapView, new ActionBar.LayoutParams(android.widget.RadioGroup.LayoutParams.MATCH_PARENT, android.widget.RadioGroup.LayoutParams.WRAP_CONTENT));

			mBaiduMap = mMapView.getMap();

			MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(15.0f);
			mBaiduMap.setMapStatus(msu);
			
			// add marker overlay
			LatLng llA = new LatLng(lat,
					lon);
			// zIndex 9 draws the marker above overlays with a lower z-index, and draggable lets
			// the user move it.
			OverlayOptions ooA = new MarkerOptions().position(llA).icon(bdA)
					.zIndex(9).draggable(true);
			mMarkerA = (Marker) (mBaiduMap.addOverlay(ooA));

			// init marker
			mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(final Marker marker) {
					if (marker == mMarkerA) {
						showAddress();
					}
					// Returning true marks every marker tap as handled, including taps on other
					// markers.
					return true;
				}
			});

		}

	}

	private void showAddress() {
		Toast toast = Toast.makeText(getApplicationContext(), blockName, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private double getLat(String data) {
		double value = 0;

		// For "120.5 31.2" the second token, 31.2, is the latitude; with fewer than two tokens
		// both getters return 0.
		String[] arr = data.split(" ");
		if (arr.length > 1) {
			value = Double.parseDouble(arr[1]);
		}

		return value;
	}

	private double getLon(String data) {
		double value = 0;

		String[] arr = data.split(" ");
		if (arr.length > 1) {
			// The first token is the longitude; a non-numeric token throws NumberFormatException.
			value = Double.parseDouble(arr[0]);
		}

		return value;
	}


	@Override
	public void onPause() {
		super.onPause();
		// activity 暂停时同时暂停地图控件
		mMapView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// activity 恢复时同时恢复地图控件
		mMapView.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// activity 销毁时同时销毁地图控件
		mMapView.onDestroy();
	}

}
