/*
 * Registers a new account from a mobile number, a verification code, a password and an accepted
 * service agreement. A number passed in the starting intent prefills the form, and text watchers
 * decide when the get-code and Next buttons are usable. The get-code button opens a popup, and a
 * RESULT_OK dismissal sends message 205, which starts a countdown that tick message 100 drives
 * through dispatchMessage. Next checks the fields and the agreement box, calls
 * WebService.registerByYkt, stores the returned user on the application and opens MainActivity.
 */
package com.torraren.bicyclexa;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.update.PhoneValidator;
import app.update.StringUtil;
import com.torraren.bicyclexa.model.UserInfo;
import com.torraren.bicyclexa.observer.BaseContentObserver;
import com.torraren.bicyclexa.service.WebService;
import com.torraren.widget.LoadingDialog;

public class YKTRegisterActivity extends BaseActivity {

    private EditText mobileEdit;
    private EditText passwordEdit;
    private EditText codeEdit;
    private CheckBox agreeCheckBox;
    private TextView getCodeView;
    private Button nextButton;

    private String getCodeText;
    /**
     * Seconds left before a new code can be requested; 0 means idle, which the mobile watcher and
     * onResume test.
     */
    private int countdown;

    /**
     * onDestroy unregisters it only when it is non-null.
     */
    BaseContentObserver contentObserver;

    /**
     * Successful image data is posted as message 203 in msg.obj. This class has no 203 case, so
     * any use of it happens in super.dispatchMessage, while errors go only to the base callback.
     */
    private void refreshVerifyImage() {
        WebService service = WebService.getInstance();
        service.getVerifyImage(new WebService.ResultCallback() {
            @Override
            public void onError(int code, String reason) {
                super.onError(code, reason);
            }

            @Override
            public void onSuccess(Object data) {
                super.onSuccess(data);

                Message msg = handler.obtainMessage(203);
                msg.obj = data;
                msg.sendToTarget();
            }
        });
    }

    @Override
    protected void dispatchMessage(Message msg) {
        // Base handling runs before the cases below for every message.
        super.dispatchMessage(msg);
        switch (msg.what) {
            // code sent: start the 60s countdown
            case 205:
                countdown = 60;
                getCodeView.setEnabled(false);
                startTimer();
                break;
            // timer tick
            case 100:
                // The display then decrement order shows 60s through 1s after a 205. The next tick
                // sees 0, restores the label at once, re-enables the button and cancels the timer.
                getCodeView.setText(countdown + "s");
                if (countdown == 0) {
                    getCodeView.setText(getCodeText);
                    getCodeView.setEnabled(true);
                    cancelTimer();
                } else {
                    countdown--;
                }
                break;
            // request failed
            case 201:
                // The cast expects msg.obj to be a String, which the failure callback supplies
                // when it posts 201 with the reason.
                Toast.makeText(this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void initViews() {
        super.initViews();

        //get mobile number
        String mobile = getIntent().getStringExtra("mobile");
        mobileEdit = (EditText) findViewById(R.id.et_login_mobile);
        // The prefilled number goes in before the watcher exists, so getCodeView is enabled below
        // for a valid prefilled number.
        if (!StringUtil.isEmpty(mobile)) {
            mobileEdit.setText(mobile);
        }

        passwordEdit = (EditText) findViewById(R.id.et_login_password);
        codeEdit = (EditText) findViewById(R.id.et_login_code);
        getCodeView = (TextView) findViewById(R.id.btn_getverifycode);
        getCodeText = getResources().getString(R.string.login_getcode);
        // Next starts disabled and getCodeView starts enabled only for a valid prefilled number.
        // The watchers enable getCodeView for a valid number and Next for a code of 4 or more
        // characters.
        getCodeView.setEnabled(!StringUtil.isEmpty(mobile) && PhoneValidator.isPhone(mobile));
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setEnabled(false);

        mobileEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String mobile = s.toString();
                getCodeView.setEnabled(countdown == 0 && (!StringUtil.isEmpty(mobile) && PhoneValidator.isPhone(mobile)));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Next is enabled once the code reaches 4 characters, e.g. "123" leaves it off and
                // "1234" turns it on.
                nextButton.setEnabled(s.length() >= 4);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v.getId() == R.id.btn_next) {
            String code = codeEdit.getText().toString();
            String mobile = mobileEdit.getText().toString();
            String password = passwordEdit.getText().toString();
            // Checks stop at the first failure with a toast and no request, in this order: mobile,
            // code, password, alphanumeric password, agreement box.
            if (StringUtil.isEmpty(mobile)) {
                Toast.makeText(this, "手机号码不能为空!", Toast.LENGTH_SHORT).show();
                return;
            }
            if (StringUtil.isEmpty(code)) {
                Toast.makeText(this, "验证码不能为空!", Toast.LENGTH_SHORT).show();
                return;
            }
            if (StringUtil.isEmpty(password)) {
                Toast.makeText(this, "密码不能为空!", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!StringUtil.isAlphanumeric(password)) {
                Toast.makeText(this, "密码仅允许字母和数字组合!", Toast.LENGTH_SHORT).show();
                return;
            }

            // agreeCheckBox is bound in onCreate after initViews, so a click can only arrive once
            // onCreate has set it.
            if (!agreeCheckBox.isChecked()) {
                Toast.makeText(this, "请阅读并勾选服务协议!", Toast.LENGTH_SHORT).show();
                return;
            }

            // Both callbacks dismiss this dialog first.
            final Dialog dialog = LoadingDialog.createLoadingDialog(this, "登录中...");
            dialog.show();

            WebService service = WebService.getInstance();
            service.registerByYkt(mobile, code, password, new WebService.ResultCallback() {
                @Override
                public void onError(int code, String reason) {
                    super.onError(code, reason);
                    dialog.dismiss();
                    // Posts 201 with code and reason, which the 201 case shows as a toast.
                    postMessage(201, code, reason);
                }

                @Override
                public void onSuccess(Object data) {
                    super.onSuccess(data);
                    dialog.dismiss();

                    // The success data is cast to UserInfo and handed to the application with true
                    // as the second argument, before MainActivity opens with showMain set and this
                    // screen finishes.
                    UserInfo entity = (UserInfo) data;
                    ((UmApplication)getApplication()).setUserEntity(entity, true);
                    Intent intent = new Intent(YKTRegisterActivity.this, MainActivity.class);
                    intent.putExtra("showMain", true);
                    startActivity(intent);
                    finish();
                }
            });
        } else if (v.getId() == R.id.btn_getverifycode) {
            String mobile = mobileEdit.getText().toString();
            if (StringUtil.isEmpty(mobile)) {
                Toast.makeText(this, "手机号码不能为空!", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!PhoneValidator.isPhone(mobile)) {
                Toast.makeText(this, "手机号码输入有误!", Toast.LENGTH_SHORT).show();
                return;
            }

            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(YKTRegisterActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            // Mode 0 is passed here where the password screen passes 1; the countdown starts only
            // if getResultCode is RESULT_OK when the popup closes.
            final PayPasswordPopup popup= new PayPasswordPopup(this, mobile, 0);
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Only RESULT_OK starts the 60-tick countdown. Any other dismissal leaves
                    // the button usable.
                    if (popup.getResultCode() == RESULT_OK) {
                        handler.sendEmptyMessage(205);
                    }
                }
            });

            popup.showAtLocation((View) findViewById(R.id.layoutContent), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else if (v.getId() == R.id.tv_serviceitem) {
            Intent intent = new Intent(this, TermServiceActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.tv_privacyitem) {
            Intent intent = new Intent(this, TermPrivacyActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.btn_flushverifyimage) {
            refreshVerifyImage();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_yktregister);
        initViews();

        // Reset after initViews; the watchers read it only on later edits.
        countdown = 0;

        agreeCheckBox = (CheckBox) findViewById(R.id.cb_serviceitem);
    }

    @Override
    protected void onDestroy() {
        if (contentObserver != null) {
            getContentResolver().unregisterContentObserver(contentObserver);
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A countdown that was still pending when the screen went away restarts the timer from the
        // stored value, e.g. 30 continues at 30s.
        if (countdown > 0) {
            startTimer();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
