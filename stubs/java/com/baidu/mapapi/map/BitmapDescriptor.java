// Stand-in for com.baidu.mapapi.map.BitmapDescriptor, written for this app from its callers:
// the picture of a marker, kept as its drawable id (the map itself is not drawn).
package com.baidu.mapapi.map;

public class BitmapDescriptor {
	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}
}
