/*
 * Runs the standalone deposit flow. Tapping btn_paydeposit queries deposit order data, and message
 * 702 opens ThirdDepositActivity with that data. Its return under request 11 triggers the recharge
 * call that marks the deposit as paid. Server results reach the UI as numbered messages handled in
 * dispatchMessage. That ends with RESULT_OK and finish on success, or a toast on failure. userInfo
 * is fetched from the application in onCreate and updated in place after payment.
 */
package com.torraren.bicyclexa;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.torraren.bicyclexa.model.UserInfo;
import com.torraren.bicyclexa.service.WebService;
import com.torraren.widget.LoadingDialog;

import app.update.AppLogger;
import app.update.DebouncedClickListener;

import java.net.URLEncoder;

import org.json.JSONObject;

public class DepositActivity extends BaseActivity {
    /**
     * Assigned in onCreate and used by payDeposit; queryDepositByYkt reads the user from the
     * application again instead.
     */
    UserInfo userInfo;


    /**
     * Sends the fixed amount 30000. Success sets status and depositStatus on userInfo and posts
     * 608; failure posts 609 with the server message. The dialog is dismissed on both paths.
     */
    private void payDeposit() {
        final Dialog dialog = LoadingDialog.createLoadingDialog(this, "缴押金...");
        dialog.show();
        WebService.getInstance().recharge(userInfo.userId,
                30000, new WebService.ResultCallback() {
                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        super.onError(errorCode, errorMsg);

                        dialog.dismiss();
                        postMessage(609, errorCode, errorMsg);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        super.onSuccess(result);

                        dialog.dismiss();
                        userInfo.status = 30000;
                        userInfo.depositStatus = 2;
                        handler.sendEmptyMessage(608);
                    }
                });
    }

    /**
     * The result object travels as msg.obj of 702 and must be a JSONObject for dispatchMessage's
     * cast. Errors are logged and sent as 703.
     */
    private void queryDepositByYkt() {
        final Dialog dialog = LoadingDialog.createLoadingDialog(this, "获取中...");
        dialog.show();
        UserInfo userInfo = ((UmApplication) getApplication()).getUserEntity();
        WebService.getInstance().queryDeposit(userInfo.userId,
                new WebService.ResultCallback() {
                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        super.onError(errorCode, errorMsg);
                        dialog.dismiss();
                        AppLogger.info("depositByYKT failed " + errorCode);
                        handler.obtainMessage(703, errorMsg).sendToTarget();
                    }

                    @Override
                    public void onSuccess(Object result) {
                        dialog.dismiss();
                        handler.obtainMessage(702, result).sendToTarget();
                    }
                });
    }

    @Override
    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 702: {
                // open the deposit payment page with the returned order data
                JSONObject json = (JSONObject) msg.obj;
                // Request code 11 ties this launch to onActivityResult, which then calls
                // payDeposit.
                final String url = "https://wxapp.cardpay.example/payplant/baseinfo/wxdptpayinfo_loadPage.do?data="
                        + URLEncoder.encode(json.toString());

                Intent startIntent = new Intent(this, ThirdDepositActivity.class);
                startIntent.setData(Uri.parse(url));
                startActivityForResult(startIntent, 11);
            }
            break;
            case 703:
                postToast((String) msg.obj);
                break;
            // Payment recorded: report success to the caller and close.
            case 608: {
                setResult(RESULT_OK);
                finish();
            }
            break;
            case 609:
                Toast.makeText(this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                break;
            default:
                super.dispatchMessage(msg);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Fires for any result code of request 11, so payDeposit runs even when the page returns
        // without RESULT_OK.
        if (requestCode == 11) {
            payDeposit();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * btn_paydeposit is consumed here with no action, because the debounced listener from onCreate
     * does the work.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_paydeposit:
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    /**
     * initViews runs before titleView is used. The listener is attached only if the layout
     * contains btn_paydeposit.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit);
        initViews();

        userInfo = ((UmApplication) getApplication()).getUserEntity();

        titleView.setText(R.string.deposit_title);

        Button button = (Button) findViewById(R.id.btn_paydeposit);
        if (button != null)
            button.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    queryDepositByYkt();
                }
            });
    }
}
