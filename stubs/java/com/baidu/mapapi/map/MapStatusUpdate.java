// Stand-in for com.baidu.mapapi.map.MapStatusUpdate, written for this app from its callers:
// a change of the map status (a whole new status, or only a new zoom level).
package com.baidu.mapapi.map;

public final class MapStatusUpdate {
	final MapStatus status;
	final float zoom;

	MapStatusUpdate(MapStatus status, float zoom) {
		this.status = status;
		this.zoom = zoom;
	}

	MapStatus applyTo(MapStatus old) {
		if (status != null) {
			return status;
		}
		return new MapStatus(old == null ? null : old.target, zoom);
	}
}
