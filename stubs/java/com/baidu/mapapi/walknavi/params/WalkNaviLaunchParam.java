// Stand-in for the Baidu walking navigation SDK's WalkNaviLaunchParam: the route's two ends.
package com.baidu.mapapi.walknavi.params;

public class WalkNaviLaunchParam {

	private WalkRouteNodeInfo startNode;
	private WalkRouteNodeInfo endNode;
	private int extraNaviMode;

	public WalkNaviLaunchParam startNodeInfo(WalkRouteNodeInfo node) {
		startNode = node;
		return this;
	}

	public WalkNaviLaunchParam endNodeInfo(WalkRouteNodeInfo node) {
		endNode = node;
		return this;
	}

	/**
	 * The mode is only stored here; no getter reads it back.
	 */
	public WalkNaviLaunchParam extraNaviMode(int mode) {
		extraNaviMode = mode;
		return this;
	}

	public WalkRouteNodeInfo getStartNodeInfo() {
		return startNode;
	}

	public WalkRouteNodeInfo getEndNodeInfo() {
		return endNode;
	}
}
