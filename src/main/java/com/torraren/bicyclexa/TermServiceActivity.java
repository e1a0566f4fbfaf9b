/*
 * Shows the service agreement from the bundled register.htm asset in a WebView, using the same
 * layout as the privacy page and term_service_title as its title.
 */
package com.torraren.bicyclexa;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * 服务协议
 */
public class TermServiceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_termservice);
        initViews();
        titleView.setText(R.string.term_service_title);

        WebView wv = (WebView) this.findViewById(R.id.wv_term);
        wv.loadUrl("file:///android_asset/register.htm");

    }

}
