/*
 * Reuses the terminal map screen with its own layout and title. userInfo is read from the
 * application before initViews, so it is already set when initMap runs.
 */
package com.torraren.bicyclexa;

import android.os.Bundle;

public class SearchActivity extends TerminalMapActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        userInfo = ((UmApplication) this.getApplication()).getUserEntity();
        initViews();
    }


    @Override
    public void initViews() {
        super.initViews();
        titleView.setText(R.string.title_activity_search);
        initMap();
    }


}
