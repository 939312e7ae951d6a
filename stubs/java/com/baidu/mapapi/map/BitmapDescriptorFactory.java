// Stand-in for com.baidu.mapapi.map.BitmapDescriptorFactory, written for this app from its callers.
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
