/*
 * Shows the title and body text of one user-guide topic, chosen by the button id that
 * GuideActivity sends as the viewId extra.
 */
package com.torraren.bicyclexa;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

public class GuideDetailActivity extends BaseActivity {

	/**
	 * Maps a guide button id to its title and detail string resources and writes them into the
	 * title bar and the detail view. For example, btn_guide3 yields string_guide3 and
	 * string_guide3_detail. An id outside the nine cases leaves both resource ids at 0. Always
	 * returns true.
	 */
	private boolean showGuideDetail(int viewId) {
		int titleResId = 0;
		int detailsResId = 0;
		switch (viewId) {
		case R.id.btn_guide1:
			titleResId = R.string.string_guide1;
			detailsResId = R.string.string_guide1_detail;
			break;
		case R.id.btn_guide2:
			titleResId = R.string.string_guide2;
			detailsResId = R.string.string_guide2_detail;
			break;
		case R.id.btn_guide3:
			titleResId = R.string.string_guide3;
			detailsResId = R.string.string_guide3_detail;
			break;
		case R.id.btn_guide4:
			titleResId = R.string.string_guide4;
			detailsResId = R.string.string_guide4_detail;
			break;
		case R.id.btn_guide5:
			titleResId = R.string.string_guide5;
			detailsResId = R.string.string_guide5_detail;
			break;
		case R.id.btn_guide6:
			titleResId = R.string.string_guide6;
			detailsResId = R.string.string_guide6_detail;
			break;
		case R.id.btn_guide7:
			titleResId = R.string.string_guide7;
			detailsResId = R.string.string_guide7_detail;
			break;
		case R.id.btn_guide8:
			titleResId = R.string.string_guide8;
			detailsResId = R.string.string_guide8_detail;
			break;
		case R.id.btn_guide9:
			titleResId = R.string.string_guide9;
			detailsResId = R.string.string_guide9_detail;
			break;
		}

		titleView.setText(titleResId);

		TextView detailsView = (TextView) findViewById(R.id.tv_guidedetail);
		detailsView.setText(detailsResId);

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guidedetail);
		initViews();

		ListView detailListView = (ListView) findViewById(R.id.lv_guidedetail);
		// When the extra is missing, the first guide topic is shown.
		int viewId = getIntent().getIntExtra("viewId", R.id.btn_guide1);
		showGuideDetail(viewId);
	}
}
