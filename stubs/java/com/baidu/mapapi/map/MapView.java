// Stand-in for the Baidu map SDK's MapView: a plain FrameLayout (no rendering) that owns one
// BaiduMap and holds the SDK's four child views (map surface, logo, zoom controls, scale bar).
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private final BaiduMap map = new BaiduMap();
	private final View zoomControls;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addView(new View(context)); // map surface
		addView(new View(context)); // logo
		zoomControls = new View(context);
		addView(zoomControls);
		addView(new View(context)); // scale bar
	}

	public BaiduMap getMap() {
		return map;
	}

	public void showZoomControls(boolean show) {
		zoomControls.setVisibility(show ? VISIBLE : GONE);
	}

	/**
	 * Empty, like onPause and onDestroy, where the SDK resumes, pauses and frees the map.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
