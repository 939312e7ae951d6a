// Stand-in for com.baidu.mapapi.map.BaiduMapOptions, written for this app from its callers:
// the first status of a MapView made in code.
package com.baidu.mapapi.map;

public class BaiduMapOptions {
	MapStatus mapStatus;

	public BaiduMapOptions mapStatus(MapStatus mapStatus) {
		this.mapStatus = mapStatus;
		return this;
	}
}
