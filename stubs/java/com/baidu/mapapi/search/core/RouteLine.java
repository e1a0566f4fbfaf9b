// Stand-in for the Baidu map SDK's RouteLine: one planned route, its duration (s), distance (m)
// and step points.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class RouteLine {

	private final int duration;
	private final int distance;
	private final List<LatLng> steps;

	public RouteLine(int duration, int distance, List<LatLng> steps) {
		this.duration = duration;
		this.distance = distance;
		this.steps = steps;
	}

	public int getDuration() {
		return duration;
	}

	public int getDistance() {
		return distance;
	}

	public List<LatLng> getAllStep() {
		return steps;
	}
}
