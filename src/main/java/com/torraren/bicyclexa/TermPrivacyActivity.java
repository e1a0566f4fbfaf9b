/*
 * Shows the privacy terms in a WebView, using the same layout and view id as TermServiceActivity
 * and the term_privacy_title string as its title.
 */
package com.torraren.bicyclexa;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * 隐私条款
 */
public class TermPrivacyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_termservice);
        initViews();
        titleView.setText(R.string.term_privacy_title);

        WebView wv = (WebView) this.findViewById(R.id.wv_term);
        wv.loadUrl("");

    }

}
