// Stand-in for the Baidu map SDK's MyLocationConfiguration: how the device location is drawn.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {

	public enum LocationMode {
		NORMAL
	}

	final LocationMode mode;
	final boolean enableDirection;
	final BitmapDescriptor customMarker;

	/**
	 * Ignores both circle colours, which the SDK applies.
	 */
	public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker,
			int accuracyCircleFillColor, int accuracyCircleStrokeColor) {
		this.mode = mode;
		this.enableDirection = enableDirection;
		this.customMarker = customMarker;
	}
}
