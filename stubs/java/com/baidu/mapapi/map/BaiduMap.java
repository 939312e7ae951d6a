// Stand-in for com.baidu.mapapi.map.BaiduMap, written for this app from its callers. Nothing is
// drawn: it keeps what the code sets on it (type, status, zoom range, overlays, marker listener)
// and hands it back through its getters.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private float maxZoomLevel = 21f;
	private float minZoomLevel = 3f;
	private MapStatus mapStatus;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private OnMarkerClickListener onMarkerClickListener;

	BaiduMap(MapStatus mapStatus) {
		this.mapStatus = mapStatus;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setMaxAndMinZoomLevel(float max, float min) {
		maxZoomLevel = max;
		minZoomLevel = min;
	}

	public float getMaxZoomLevel() {
		return maxZoomLevel;
	}

	public float getMinZoomLevel() {
		return minZoomLevel;
	}

	/** Applies the update; the zoom is kept inside the range set by setMaxAndMinZoomLevel. */
	public void setMapStatus(MapStatusUpdate update) {
		MapStatus s = update.applyTo(mapStatus);
		float low = Math.min(minZoomLevel, maxZoomLevel);
		float high = Math.max(minZoomLevel, maxZoomLevel);
		mapStatus = new MapStatus(s.target, Math.max(low, Math.min(high, s.zoom)));
	}

	public MapStatus getMapStatus() {
		return mapStatus;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.newOverlay(this);
		overlays.add(overlay);
		return overlay;
	}

	void removeOverlay(Overlay overlay) {
		overlays.remove(overlay);
	}

	/** The overlays now on the map, oldest first. */
	public List<Overlay> getOverlays() {
		return Collections.unmodifiableList(new ArrayList<Overlay>(overlays));
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public OnMarkerClickListener getOnMarkerClickListener() {
		return onMarkerClickListener;
	}
}
