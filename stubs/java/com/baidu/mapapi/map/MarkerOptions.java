// Stand-in for the Baidu map SDK's MarkerOptions: what BaiduMap.addOverlay draws a marker from.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Keeps only these five options; each setter just stores its value and returns this.
 */
public class MarkerOptions {

	LatLng position;
	String title;
	BitmapDescriptor icon;
	boolean perspective;
	int zIndex;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions perspective(boolean perspective) {
		this.perspective = perspective;
		return this;
	}

	public MarkerOptions zIndex(int zIndex) {
		this.zIndex = zIndex;
		return this;
	}
}
