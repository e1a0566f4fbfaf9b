/*
 * Shows a payment web page in a WebView, loading the address passed as the url extra. It closes
 * the activity once navigation reaches one cashier path.
 */
package com.torraren.bicyclexa;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.update.StringUtil;

import java.net.MalformedURLException;
import java.net.URL;

public class FftpayActivity extends BaseActivity {
	WebView webView;

	@Override
	protected void goBack() {
		super.goBack();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fftpay);
		initViews();
		titleView.setText("付费通支付");

		Log.i("", "Initial WebView");

		webView = (WebView) this.findViewById(R.id.wv_fftpay);

		// Without the WebView there is nothing to load, so setup stops after the title is set.
		if (webView == null) {
			Log.i("", "Initial WebView Failed");
			return;
		}

		// A failure while changing settings is only logged, so the page still loads with whatever
		// settings were applied before it.
		try {
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setJavaScriptEnabled(true);// 设置支持Javascript
			webSettings.setSupportZoom(true);// 设置可以缩放
			webSettings.setBuiltInZoomControls(true);// 设置使用内置的缩放控制器
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);// 设置默认打开手机的缩放比例
			webSettings.setAppCacheEnabled(true);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webSettings.setDomStorageEnabled(true);
		} catch (Exception e) {
			Log.i("", e.toString());
		}

		// The url extra is loaded as given; a missing extra leaves it null.
		final String dataCenterUrl = this.getIntent().getStringExtra("url");
		StringUtil.isEmpty(dataCenterUrl);

		Log.i("", "Access:" + dataCenterUrl);
		webView.loadUrl(dataCenterUrl);
		// The client is attached after loadUrl is called. Every navigation it intercepts is loaded
		// in this same WebView and reported as handled by returning true.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					String address) {
				try {
					URL url = new URL(address);
					// The path is compared ignoring case. A match finishes the activity, yet the
					// address is still loaded below.
					if (url.getPath().compareToIgnoreCase("/merchant-netpay/cashier/reception.do") == 0) {
						FftpayActivity.this.finish();
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}

				view.loadUrl(address);
				Log.i("", "Load " + address);

				return true;
			}
		});
	}
}
