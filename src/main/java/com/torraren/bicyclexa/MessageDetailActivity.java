/*
 * Displays one notice passed in the "message" extra and loads its content address in an embedded
 * WebView.
 */
package com.torraren.bicyclexa;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.torraren.bicyclexa.model.Notice;

import app.update.DateUtils;

/**
 * Shows one message: its title, time, and the page its content links to.
 */
public class MessageDetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messagedetail);
		initViews();
		titleView.setText("消息详情");

		Notice notice = (Notice) getIntent().getSerializableExtra("message");
		((TextView) findViewById(R.id.tv_messagedetail_title)).setText(notice.getTitle());
		((TextView) findViewById(R.id.tv_messagedetail_time)).setText(DateUtils.formatDisplay(notice.getSendTime()));

		WebView webView = (WebView) findViewById(R.id.wv_messagedetail);
		// The content is a link; one without a scheme is opened over http, as in MainActivity's
		// new-message dialog.
		String content = notice.getContent();
		if (content.toLowerCase().indexOf("http") == -1) {
			content = "http://" + content;
		}
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			// Loading the url here and returning true keeps followed links inside this WebView
			// instead of handing them to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.loadUrl(content);
	}
}
