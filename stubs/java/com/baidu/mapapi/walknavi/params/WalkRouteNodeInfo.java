// Stand-in for the Baidu walking navigation SDK's WalkRouteNodeInfo: a route end point.
package com.baidu.mapapi.walknavi.params;

import com.baidu.mapapi.model.LatLng;

public class WalkRouteNodeInfo {

	private LatLng location;

	public void setLocation(LatLng location) {
		this.location = location;
	}

	public LatLng getLocation() {
		return location;
	}
}
