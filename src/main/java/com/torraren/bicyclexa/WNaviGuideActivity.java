/*
 * Hosts the walk-navigation view and forwards each lifecycle step to the WalkNavigateHelper
 * singleton, so guidance pauses, resumes and ends with this screen.
 */
package com.torraren.bicyclexa;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.mapapi.walknavi.WalkNavigateHelper;

/**
 * Walking guidance, opened by TerminalMapActivity once the route is planned.
 */
public class WNaviGuideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper builds the view that becomes the content, and guidance starts only after it
		// is set.
		setContentView(WalkNavigateHelper.getInstance().onCreate(this));
		WalkNavigateHelper.getInstance().startWalkNavi(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		WalkNavigateHelper.getInstance().resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		WalkNavigateHelper.getInstance().pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		WalkNavigateHelper.getInstance().quit();
	}
}
