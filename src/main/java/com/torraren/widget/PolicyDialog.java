/*
 * Shows the app's terms in a WebView inside a fixed-size, non-cancelable dialog whose two buttons
 * act only after the page is read to the end. Scrolling within 10 pixels of the bottom, or running
 * below Android M, sends message 31 to the dialog's own handler, which sets readToEnd and restyles
 * both buttons. A failed load swaps the WebView for an error view with a retry button. Leaving
 * kills the process; agreeing calls PolicyActivity.onPolicyAgreed.
 */
package com.torraren.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torraren.bicyclexa.PolicyActivity;
import com.torraren.bicyclexa.R;

/**
 * webview加载显示首次启用app的条款window
 */
@SuppressLint("ResourceType")
public class PolicyDialog extends Dialog {
    private String url = "";
    private WebView webView;
    private LinearLayout errorView;
    private Button outButton;
    private Button agreeButton;
    private boolean readToEnd = false;
    private boolean loadSucceeded = true;
    private Context context;
    PolicyActivity policyActivity;


    /**
     * The handler runs on the constructing thread's looper. Message 31 arrives again on every
     * scroll near the bottom and repeats the same restyling each time. Resources are read through
     * policyActivity, which is set here from context when that context is a PolicyActivity.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 31) {
                if (context instanceof PolicyActivity) {
                     policyActivity = (PolicyActivity) context;
                }
                readToEnd = true;
                outButton.setBackground(policyActivity.getResources().getDrawable(R.drawable.policy_dialog_button_true));
                agreeButton.setBackground(policyActivity.getResources().getDrawable(R.drawable.policy_dialog_button_true));
                outButton.setTextColor(policyActivity.getResources().getColor(R.color.text_white_color));
                agreeButton.setTextColor(policyActivity.getResources().getColor(R.color.text_white_color));
            }
        }
    };

    public PolicyDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        initView(context);
    }


    private void initView(Context context) {
        setCanceledOnTouchOutside(false);
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.policy_confirm_dialog_view, null);

        setContentView(v);
        webView = (WebView) v.findViewById(R.id.webview);
        outButton = (Button) v.findViewById(R.id.policy_dialog_out);
        agreeButton = (Button) v.findViewById(R.id.policy_dialog_agree);
        Button tryButton = v.findViewById(R.id.policy_dialog_try);
        errorView = (LinearLayout) v.findViewById(R.id.webview_error_view);

        // Sizes the window to 90% by 60% of the display; on a 1080 by 1920 screen that is 972 by
        // 1152 pixels.
        Display d = this.getWindow().getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        Window window = this.getWindow();
        android.view.WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = (int) (d.getWidth() * 0.90);
        lp.height = (int) (d.getHeight() * 0.60);
        getWindow().setAttributes(lp);

        errorView.setVisibility(View.GONE);
        webView.loadUrl(url);

        tryButton.setOnClickListener((view) ->
                retryLoad(view));

        outButton.setOnClickListener((view) ->
                onOutClick(view));
        agreeButton.setOnClickListener((view) ->
                onAgreeClick(view));

        // setOnScrollChangeListener exists only from API 23, so older devices unlock the buttons
        // at once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int i, int i1, int i2, int i3) {
                    // Compares the rendered page height with the bottom edge of the visible area.
                    // With 2000 content pixels, a 600-pixel view and scrollY 1395, the gap is 5,
                    // under 10, so the buttons unlock.
                    float contentH = webView.getContentHeight() * webView.getScale(); // 网页的高度
                    float currentH = webView.getHeight() + webView.getScrollY(); // 当前view的高度 + 当前滚动的Y值
                    if (contentH - currentH < 10) {
                      //当滚动到底部 可以开放操作
                        handler.sendEmptyMessage(31);
                    }
                }

            });
        }else{
            handler.sendEmptyMessage(31);
        }

        setCancelable(false);
        // Either error callback sets loadSucceeded to false, and onPageFinished reads it. Only
        // retryLoad resets it, so after one failure every later finish shows the error view until
        // the user retries.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                if(loadSucceeded) {
                    view.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                }else{
                    view.setVisibility(View.INVISIBLE);
                    errorView.setVisibility(View.VISIBLE);

                    ToastUtils.showToast(context, "");
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                loadSucceeded = false;
            }

            // This overload reports any failing resource, not only the main page, so a failed
            // sub-resource also shows the error view.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                loadSucceeded = false;
            }
        });


    }


    /**
     * The flag is cleared before reloading; otherwise onPageFinished would show the error view
     * again even after a successful reload.
     */
    private void retryLoad(View view) {
        loadSucceeded = true;
        webView.loadUrl(url);
    }

    /**
     * Once the page has been read, leaving ends the app's whole process rather than just closing
     * the dialog.
     */
    private void onOutClick(View view) {
        if(!readToEnd){
            ToastUtils.showToast(context, "");
            return;
        }else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * When the context is not a PolicyActivity, agreeing does nothing and the dialog stays open.
     */
    private void onAgreeClick(View view) {
        if(!readToEnd){
            ToastUtils.showToast(context, "");
            return;
        }else {
           if(context instanceof PolicyActivity){
               policyActivity = (PolicyActivity)context;
               policyActivity.onPolicyAgreed();
            }
        }
    }

    /**
     * Back steps through the WebView history first. Once there is none, Dialog handling runs, and
     * because the dialog is not cancelable that does not close it.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();// 返回前一个页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
