// Stand-in for the Baidu map SDK's RoutePlanSearch (an online service): only what the app calls;
// it requests no route, so the listener is kept and never called.
package com.baidu.mapapi.search.route;

public class RoutePlanSearch {

	private OnGetRoutePlanResultListener listener;

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		this.listener = listener;
	}

	public void destroy() {
		listener = null;
	}
}
