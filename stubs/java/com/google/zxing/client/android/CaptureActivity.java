// Stand-in for ZXing's capture screen (com.google.zxing.client.android.CaptureActivity), ScanActivity's parent:
// a plain scan screen (header, "enter code", "light") with no camera behind it.
package com.google.zxing.client.android;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torraren.bicyclexa.BaseActivity;
import com.torraren.bicyclexa.R;

public class CaptureActivity extends BaseActivity {

	private boolean lightOn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
	}

	/** Switches the light label; there is no torch to switch. */
	public void IfOpenLight(View view) {
		lightOn = !lightOn;
		((TextView) findViewById(R.id.tv_openlight)).setText(lightOn ? "关灯" : "开灯");
	}
}
