/*
 * Opens a web payment page for the deposit, starting from the URI given as the launching intent's
 * data. Every navigation is intercepted: WeChat pay links are handed to an outside app through
 * ACTION_VIEW, and any other URL is loaded again in the same WebView with the referer field sent
 * as the Referer header. A load error replaces the page with about:blank and clears the history.
 */
package com.torraren.bicyclexa;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 充值缴纳保证金
 */
public class ThirdDepositActivity extends BaseActivity {
    private WebView webView = null;
    private String referer = "";


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_login);
        initViews();

        webView = (WebView) this.findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        titleView.setText(R.string.balance_deposit_recharge);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                view.stopLoading();// 停止加载
                view.clearView();// 清空当前页面显示的内容
                view.loadUrl("about:blank");// 加载一个空白页
                view.clearHistory();// 清除历史记录
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links with this prefix go to whatever app handles the scheme; if none is
                // installed, ActivityNotFoundException is caught and a toast is posted instead of
                // crashing.
                if (url.startsWith("weixin://wap/pay?")) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        postToast("");
                    }
                } else {
                    Map<String, String> header = new HashMap<String, String>();
                    header.put("Referer", referer);
                    view.loadUrl(url, header);
                }
                // Returning true keeps the WebView from also loading the URL itself without the
                // header.
                return true;
            }
        });

        Intent intent = this.getIntent();
        Uri uri = intent.getData();
        // The caller must set the intent data; its string form is the first page loaded.
        webView.loadUrl(uri.toString());
    }
}
