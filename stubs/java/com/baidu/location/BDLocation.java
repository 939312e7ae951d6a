// Stand-in for com.baidu.location.BDLocation, written for this app from its callers: one location
// fix, made by LocationClient from Android's LocationManager and Geocoder.
package com.baidu.location;

public class BDLocation {
	/** Fix from the network provider. */
	public static final int TypeNetWorkLocation = 2;
	/** Fix from the gps provider (or any other provider). */
	static final int TYPE_GPS_LOCATION = 1;
	/** No fix could be had: no coordinates, city or address. */
	static final int TYPE_NO_FIX = 0;

	private final double latitude;
	private final double longitude;
	private final int locType;
	private final String city;
	private final String addrStr;

	BDLocation(double latitude, double longitude, int locType, String city, String addrStr) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.locType = locType;
		this.city = city;
		this.addrStr = addrStr;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getLocType() {
		return locType;
	}

	/** City name from the Geocoder, or null when it gave none. */
	public String getCity() {
		return city;
	}

	/** First address line from the Geocoder, or null when it gave none. */
	public String getAddrStr() {
		return addrStr;
	}
}
