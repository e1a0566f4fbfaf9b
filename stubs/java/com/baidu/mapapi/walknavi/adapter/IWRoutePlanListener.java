// Stand-in for the Baidu walking navigation SDK's IWRoutePlanListener: route planning progress.
package com.baidu.mapapi.walknavi.adapter;

import com.baidu.mapapi.walknavi.model.WalkRoutePlanError;

public interface IWRoutePlanListener {
	void onRoutePlanStart();

	void onRoutePlanSuccess();

	void onRoutePlanFail(WalkRoutePlanError error);
}
