// Stand-in for the Baidu map SDK's OverlayManager: puts a group of markers on a BaiduMap and takes
// them off again.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public abstract class OverlayManager {

	protected final BaiduMap baiduMap;
	private final List<Marker> markers = new ArrayList<Marker>();

	public OverlayManager(BaiduMap baiduMap) {
		this.baiduMap = baiduMap;
	}

	abstract List<MarkerOptions> getMarkerOptions();

	public void addToMap() {
		removeFromMap();
		for (MarkerOptions options : getMarkerOptions()) {
			markers.add(baiduMap.addOverlay(options));
		}
	}

	public void removeFromMap() {
		for (Marker marker : markers) {
			marker.remove();
		}
		markers.clear();
	}
}
