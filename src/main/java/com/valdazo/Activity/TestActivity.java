/*
 * Shows the device's position as text on a screen built entirely in code. onCreate builds the
 * views and then calls position(). position() reads the last known network location, may send the
 * user to the security settings screen, shows that location, and registers MyLocationListener for
 * later updates. Each update, and each provider enable or disable event, is written through
 * setTip() into locationView with a timestamp.
 */
package com.valdazo.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TestActivity extends Activity {
	private LocationManager locationManager;
	private Location location;
	/**
	 * Kept on the activity so the listener passed to requestLocationUpdates stays referenced.
	 */
	LocationListener locationListener;
	private LinearLayout mainView = null;
	private TextView infoView = null;
	private TextView locationView = null;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		mainView = new LinearLayout(this);
		mainView.setOrientation(LinearLayout.VERTICAL);
		
		infoView = new TextView(this);
		mainView.addView(infoView);
		
		locationView = new TextView(this);
		mainView.addView(locationView);
		
        setContentView(mainView);
        
        // Must run after setContentView and after locationView is created, because position() ends
        // in setTip(), which writes into locationView.
        position();
	}

	public void position() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		String providerstring = LocationManager.NETWORK_PROVIDER;
		// First read of the cached network fix; it is read again after openGPS() below.
		location = locationManager.getLastKnownLocation(providerstring);

		Criteria criteria = new Criteria();
		// 高精度
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// 不要求海拔信息
		criteria.setAltitudeRequired(false);
		// 不要求方向信息
		criteria.setBearingRequired(false);
		// 是否允许付费
		criteria.setCostAllowed(true);
		// 使用省电模式
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		locationManager.getBestProvider(criteria, true);
		
		String provider = LocationManager.NETWORK_PROVIDER;
		// startActivityForResult returns at once, so the lines below still run while the settings
		// screen opens.
		openGPS();
		
		location = locationManager.getLastKnownLocation(provider);
		updateWithNewLocation(location);
		//定时回调
		locationListener = new MyLocationListener();
		// Network-provider updates arrive no more often than every 2000 ms and only after a move
		// of at least 1 metre; each one reaches updateWithNewLocation through MyLocationListener.
		locationManager.requestLocationUpdates(provider, 2000, 1, locationListener);
	}
	
	//位置被改变的回调
	private void updateWithNewLocation(Location location) {
		// Stays empty for a null location, so the tip shows only the label and a newline.
		String latLongString = "";
		if (location != null) {
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			// The two numbers are joined with no separator, e.g. 30.5 and 120.1 give "30.5120.1".
			latLongString = "" + lat + "" + lng;
		}
		setTip("\ufffd\ufffd\ufffd\ufffd\u01f0\ufffd\ufffd\u03bb\ufffd\ufffd\ufffd\ufffd:\n" + latLongString);
	}

	/**
	 * Forwards new fixes to the same display path used at start-up; status changes are ignored.
	 */
	private class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			updateWithNewLocation(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			setTip("onProviderDisabled");
		}

		@Override
		public void onProviderEnabled(String provider) {
			setTip("onProviderEnabled");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}

	public void setTip(String tip) {
		// The tip gets "_" and the current time appended, e.g. "onProviderEnabled_" followed by a
		// yyyy-MM-dd HH:mm:ss stamp.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		String str = formatter.format(curDate);
		locationView.setText(tip + "_" + str);
	}
	
	private void openGPS() {
		// The settings screen opens only when both the GPS and network providers are off; one
		// enabled provider is enough to skip it.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) 
				     && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
			startActivityForResult(intent, 0);
		}
	}

}
