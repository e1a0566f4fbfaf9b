// Stand-in for the Baidu map SDK's WalkingRouteOverlay: marks a walking route's start and end
// (first and last step point) with the icons the subclass gives; a null icon draws nothing.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;

import java.util.ArrayList;
import java.util.List;

public class WalkingRouteOverlay extends OverlayManager {

	private RouteLine route;

	public WalkingRouteOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}

	public void setData(RouteLine route) {
		this.route = route;
	}

	public BitmapDescriptor getStartMarker() {
		return null;
	}

	public BitmapDescriptor getTerminalMarker() {
		return null;
	}

	@Override
	List<MarkerOptions> getMarkerOptions() {
		List<MarkerOptions> list = new ArrayList<MarkerOptions>();
		if (route == null || route.getAllStep().isEmpty()) {
			return list;
		}
		List<LatLng> steps = route.getAllStep();
		// The SDK's overlay falls back to a default icon and also draws the route line.
		if (getStartMarker() != null) {
			list.add(new MarkerOptions().position(steps.get(0)).icon(getStartMarker()));
		}
		if (getTerminalMarker() != null) {
			list.add(new MarkerOptions().position(steps.get(steps.size() - 1)).icon(getTerminalMarker()));
		}
		return list;
	}
}
