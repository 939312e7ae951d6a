// Stand-in for com.baidu.mapapi.map.OverlayOptions, written for this app from its callers:
// the base of the option builders handed to BaiduMap.addOverlay.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
	abstract Overlay newOverlay(BaiduMap map);
}
