// Stand-in for com.baidu.mapapi.map.Overlay, written for this app from its callers:
// something added to a BaiduMap, kept there until remove().
package com.baidu.mapapi.map;

public class Overlay {
	private final BaiduMap map;
	private final OverlayOptions options;

	Overlay(BaiduMap map, OverlayOptions options) {
		this.map = map;
		this.options = options;
	}

	/** The options this overlay was added with. */
	public OverlayOptions getOptions() {
		return options;
	}

	public void remove() {
		map.removeOverlay(this);
	}
}
