// Stand-in for the Baidu walking navigation SDK's WalkNavigateHelper: no navigation engine; a route
// plans when both ends have a location, and the guidance view is a plain text of the route.
package com.baidu.mapapi.walknavi;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.mapapi.walknavi.adapter.IWEngineInitListener;
import com.baidu.mapapi.walknavi.adapter.IWRoutePlanListener;
import com.baidu.mapapi.walknavi.model.WalkRoutePlanError;
import com.baidu.mapapi.walknavi.params.WalkNaviLaunchParam;

public class WalkNavigateHelper {

	private static WalkNavigateHelper instance;
	private LatLng start;
	private LatLng end;

	public static WalkNavigateHelper getInstance() {
		if (instance == null) {
			instance = new WalkNavigateHelper();
		}
		return instance;
	}

	public void initNaviEngine(Activity activity, IWEngineInitListener listener) {
		// Always reports success, where the SDK can call engineInitFail.
		new Handler(Looper.getMainLooper()).post(listener::engineInitSuccess);
	}

	public void unInitNaviEngine() {
	}

	public void routePlanWithRouteNode(WalkNaviLaunchParam param, IWRoutePlanListener listener) {
		listener.onRoutePlanStart();
		if (param.getStartNodeInfo() == null || param.getStartNodeInfo().getLocation() == null
				|| param.getEndNodeInfo() == null || param.getEndNodeInfo().getLocation() == null) {
			listener.onRoutePlanFail(WalkRoutePlanError.NODE_MISSING);
			return;
		}
		start = param.getStartNodeInfo().getLocation();
		end = param.getEndNodeInfo().getLocation();
		listener.onRoutePlanSuccess();
	}

	public View onCreate(Activity activity) {
		TextView view = new TextView(activity);
		view.setText(String.format("步行导航：从 %.6f,%.6f 到 %.6f,%.6f，距离%d米", start.latitude, start.longitude,
				end.latitude, end.longitude, Math.round(DistanceUtil.getDistance(start, end))));
		return view;
	}

	/**
	 * Always returns true and starts nothing.
	 */
	public boolean startWalkNavi(Activity activity) {
		return true;
	}

	public void resume() {
	}

	public void pause() {
	}

	public void quit() {
	}
}
