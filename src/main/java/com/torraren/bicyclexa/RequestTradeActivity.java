/*
 * Shows a rental trade code as a QR image at full screen brightness and renews it on a countdown.
 * The code comes either from the launching intent or from WebService.rentBike, whose callbacks
 * post message 402 (or 401 on error) back to the handler, so views are only touched in
 * dispatchMessage. Timer messages 100 drive the countdown, and after more than 180 ticks a fresh
 * code is requested. Brightness is forced high in onCreate and handed back to the system in
 * onDestroy.
 */
package com.torraren.bicyclexa;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.torraren.bicyclexa.model.UserInfo;
import com.torraren.bicyclexa.service.WebService;

import app.update.QrCodeUtil;
import app.update.Scheduler;

import java.io.File;

/**
 * 显示租车交易二维码
 */
public class RequestTradeActivity extends BaseActivity  {
    /**
     * Assigned in onCreate before any showQrCode call, which draws into it.
     */
    ImageView qrImage;
    TextView countdownText;
    /**倒计时计数，超过180后重新申请交易码  */
    private int countdown = 0;

    /*
      调高屏幕亮度
      brightness: 0~1.0f ,正值为高亮度值; 负值为恢复系统亮度，供用户调节
     */
    private void setScreenBrightness(float brightness) {
        // Changes only this window's attributes; setAttributes must be called again for the new
        // value to take effect.
        Window window = this.getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.screenBrightness = brightness;
        window.setAttributes(windowParams);
    }

    private void showQrCode(String tradeCode) {
        // The image always goes to the same file name in the storage dir, so each call overwrites
        // the previous code.
        String dir = Scheduler.getStorageDir(this);
        String filepath = dir + File.separator + "qr_code.jpg";

        Resources res = super.getResources();
        Bitmap icon = BitmapFactory.decodeResource(res, R.drawable.um_qr_icon);
        // Renders an 800 by 800 code with the app icon in it; writing must finish before
        // decodeFile on the next line reads the same path back.
        QrCodeUtil.saveQrCode(tradeCode, 800, 800, icon, filepath);
        Bitmap bitmap = BitmapFactory.decodeFile(filepath);
        qrImage.setImageBitmap(bitmap);
    }

    @Override
    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
            // arg1 carries the error code that requestQrCode's onError posts.
            case 401: {//请求失败，按错误码处理
                handleForcedLogout(msg.arg1, "");
                break;
            }
            // Each tick adds one and the label shows 180 minus the count, e.g. count 30 shows 150.
            // At count 180 the label reads 0; the next tick makes it 181, which resets it to 0,
            // requests a new code and shows 180 again.
            case 100: {//倒计时
                countdown++;
                if (countdown > 180) {
                    countdown = 0;
                    requestQrCode();
                }
                String text = "" + (180 - countdown);
                countdownText.setText(text);
                break;
            }
            // msg.obj is the rentBike success result, cast to String, so the service must deliver
            // the code as a string.
            case 402: {//收到交易码
                String qrcode = (String) msg.obj;
                showQrCode(qrcode);
                break;
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttrade);
        initViews();
        titleView.setText(R.string.borrow_title);

        // Views are looked up before a code is shown, since showQrCode writes into qrImage.
        qrImage = (ImageView) this.findViewById(R.id.iv_qrcode);
        countdownText = (TextView) this.findViewById(R.id.tv_request_time);
        setScreenBrightness(1.0f);//前台界面显示的时候调亮屏幕亮度
        // A code handed in by the caller is shown at once; the server is asked only when none is
        // given.
        String qrcode = this.getIntent().getStringExtra("qrcode_string");
        if (qrcode != null) {
            showQrCode(qrcode);
        } else {
            requestQrCode();
        }
        // Starts the ticks that arrive as message 100.
        this.startTimer();
    }

    @Override
    protected void onDestroy() {
        setScreenBrightness(-1.0f);//用户手动控制的屏幕亮度
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
 /**
  * Asks the server for a trade code for the current user; both callbacks post to the handler
  * instead of updating views, so the result reaches dispatchMessage as 401 with the error code or
  * 402 with the code.
  */
 public void requestQrCode() {
        UmApplication application = (UmApplication) this.getApplication();
        UserInfo user = application.getUserEntity();

        WebService.getInstance().rentBike(user.userId, "", "", new WebService.ResultCallback() {
            @Override
            public void onError(int errcode, String errmsg) {
               super.onError(errcode,errmsg);
                postMessage(401,errcode,errmsg);
            }
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                Message msg = handler.obtainMessage(402);
                msg.obj = result;
                msg.sendToTarget();
            }
        });
    }
}
