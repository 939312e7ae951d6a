// Stand-in for com.baidu.location.LocationClientOption, written for this app from its callers:
// how LocationClient looks for a fix.
package com.baidu.location;

public class LocationClientOption {
	boolean openGps = true;
	boolean needAddress = true;

	/** Whether the gps provider is asked too (the network provider always is). */
	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/** Whether the Geocoder is asked for the city and address. */
	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}
}
