/*
 * Extends the ZXing capture screen with a manual-entry button and a light toggle. A code typed in
 * EnterCodeActivity, started as request 10, is passed back as this screen's own result before it
 * closes.
 */
package com.torraren.bicyclexa;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.zxing.client.android.CaptureActivity;

public class ScanActivity extends CaptureActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request 10 is handled; any other result is ignored and super is
        // not called.
        if (requestCode == 10 && resultCode == RESULT_OK) {//输入编号
            setResult(RESULT_OK, data);
            this.finish();
        }
    }

    @Override
    public void onClick(View source) {
        // The capture screen handles its own clicks first, then the two extra buttons are checked
        // here.
        super.onClick(source);
        switch (source.getId()) {
            case R.id.tv_entercode:
                Intent intent = new Intent(this, EnterCodeActivity.class);
                this.startActivityForResult(intent, 10);
                break;
            case R.id.tv_openlight:
                IfOpenLight(null);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        titleView.setText(R.string.title_activity_scan);

    }

}
