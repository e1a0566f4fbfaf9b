/*
 * Opens a third-party login page in a WebView with a signed query and waits for the page to report
 * back through a JavaScript bridge. The query carries companyId and the current timestamp, and the
 * MD5 of that query with signKey appended is added, upper-cased, as sign. When the page calls
 * xayktLoginBack with a JSON status of 0, MainActivity is opened with showMain set and this screen
 * closes.
 */
package com.torraren.bicyclexa;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import app.update.DateUtils;
import app.update.Md5Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdLoginActivity extends BaseActivity {

    private WebView webView = null;
    private static String LOGIN_URL = "http://login.example:53001/auth/Login.do";
    private static String signKey = "";
    private static String companyId = "";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_login);
        webView = (WebView) this.findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        StringBuffer params = new StringBuffer();
        params.append("companyId=");
        params.append(companyId);
        params.append("&timestamp=");
        params.append(DateUtils.getTimestamp());
        // signKey is only hashed into the signature and never sent: the digest covers
        // "companyId=<id>&timestamp=<ts>" followed by the key, while the URL carries just that
        // query plus &sign=.
        String sign = Md5Util.md5(params.toString() + signKey);
        params.append("&sign=").append(sign.toUpperCase());

        String loadUrl = LOGIN_URL + "?" + params.toString();
        webView.loadUrl(loadUrl);
        JsBridge jsBridge = new JsBridge();
        webView.addJavascriptInterface(jsBridge, "");//将JsBridge作为""的代理

    }

    /**
     * Its single annotated method is what page JavaScript can call on the registered object.
     */
    private final class JsBridge {
        @JavascriptInterface
        public void xayktLoginBack(String s) {
            try {
                JSONObject json = new JSONObject(s);
                // The info text is shown whatever the status; a parse error or a missing key only
                // prints the stack trace and leaves the screen open.
                Toast.makeText(getApplicationContext(), json.getString("info"), Toast.LENGTH_SHORT).show();
                if (json.getInt("status") == 0) {
                    Intent intent = new Intent(ThirdLoginActivity.this, MainActivity.class);
                    intent.putExtra("showMain", true);
                    startActivity(intent);
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
