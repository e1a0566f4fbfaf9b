/*
 * Lists user-guide topics and opens GuideDetailActivity with the id of the tapped topic button.
 */
package com.torraren.bicyclexa;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class GuideActivity extends BaseActivity {

	@Override
	public void initViews() {
		super.initViews();
	}

	@Override
	public void onClick(View view) {
		// Stays 0 for any other view, which goes to the parent handler and starts nothing. The
		// nine guide button ids are passed on as the viewId extra.
		int viewId = 0;
		switch (view.getId()) {
		case R.id.btn_guide1:
		case R.id.btn_guide2:
		case R.id.btn_guide3:
		case R.id.btn_guide4:
		case R.id.btn_guide5:
		case R.id.btn_guide6:
		case R.id.btn_guide7:
		case R.id.btn_guide8:
		case R.id.btn_guide9:
			viewId = view.getId();
			break;
		default:
			super.onClick(view);
		}

		if (viewId != 0) {
			Intent intent = new Intent(this, GuideDetailActivity.class);
			intent.putExtra("viewId", viewId);
			startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		initViews();

		titleView.setText(R.string.string_userguide);
	}
}
