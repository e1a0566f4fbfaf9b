/*
 * Lets a user set a new password from a mobile number, a verification code and the new password
 * typed twice. A number passed in the starting intent prefills the form, and text watchers decide
 * when the get-code and Next buttons are usable. The get-code button opens a popup; when it closes
 * with RESULT_OK, message 205 starts a countdown that tick message 100 drives through
 * dispatchMessage, keeping the button disabled until it reaches zero. Next checks the fields
 * locally, calls WebService.changePassword and, on success, hands the number back to the caller
 * and finishes.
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
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.update.PhoneValidator;
import app.update.StringUtil;
import com.torraren.bicyclexa.observer.BaseContentObserver;
import com.torraren.bicyclexa.service.WebService;
import com.torraren.widget.LoadingDialog;

public class YKTPasswordActivity extends BaseActivity {

    private EditText mobileEdit;
    private EditText codeEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    private TextView getCodeView;
    private Button nextButton;

    private String getCodeText;
    /**
     * Seconds left before another code may be requested; 0 means no countdown is running, which
     * the mobile watcher and onResume both test.
     */
    private int countdown;

    /**
     * onDestroy unregisters it only when it is non-null.
     */
    BaseContentObserver contentObserver;

    /**
     * Forwards a fetched verification image as message 203 with the data in msg.obj, while errors
     * only reach the base callback. The switch in dispatchMessage has no 203 case, so any handling
     * of it rests with super.dispatchMessage.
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
        // The base class sees every message first, before the cases below.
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
                // Each tick shows the value and then decrements it, so after 205 the label reads
                // 60s, 59s and so on down to 1s. The tick that finds 0 puts the original label
                // straight back, re-enables the button and stops the timer, which makes 61 ticks
                // in all.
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
                // The cast assumes msg.obj holds a String, which the failure callback supplies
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
        // The prefilled number is set before the watcher below is attached, so getCodeView is
        // enabled below for a valid prefilled number.
        if (!StringUtil.isEmpty(mobile)) {
            mobileEdit.setText(mobile);
        }

        confirmPasswordEdit = (EditText) findViewById(R.id.et_login_password);
        newPasswordEdit = (EditText) findViewById(R.id.et_login_password_confirm);
        codeEdit = (EditText) findViewById(R.id.et_login_code);
        getCodeView = (TextView) findViewById(R.id.btn_getverifycode);
        getCodeText = getResources().getString(R.string.login_getcode);
        // Next starts disabled and getCodeView starts enabled only for a valid prefilled number;
        // the watchers below enable them.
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
                // Enabled only for a non-empty number that passes isPhone while no countdown runs.
                // Any later edit to an invalid number disables it again.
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
                // Next turns on from the fourth character: "123" keeps it off and "1234" enables
                // it. onClick still rechecks every field.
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
            String password = newPasswordEdit.getText().toString();
            String confirm = confirmPasswordEdit.getText().toString();
            // The checks run in order, and the first failure shows a toast and returns without a
            // request: mobile, code, both password fields, alphanumeric password, then matching
            // entries.
            if (StringUtil.isEmpty(mobile)) {
                Toast.makeText(this, "手机号码不能为空!", Toast.LENGTH_SHORT).show();
                return;
            }
            if (StringUtil.isEmpty(code)) {
                Toast.makeText(this, "验证码不能为空!", Toast.LENGTH_SHORT).show();
                return;
            }
            if (StringUtil.isEmpty(password) || StringUtil.isEmpty(confirm)) {
                Toast.makeText(this, "密码不能为空!", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!StringUtil.isAlphanumeric(password)) {
                Toast.makeText(this, "密码仅允许字母和数字组合!", Toast.LENGTH_SHORT).show();
                return;
            }

            // compareTo returns 0 only for identical strings, so "abc1" and "ABC1" count as
            // different.
            if (password.compareTo(confirm) != 0) {
                Toast.makeText(this, "两次密码不相同!", Toast.LENGTH_SHORT).show();
                return;
            }

            // Both callback paths dismiss this dialog before they do anything else.
            final Dialog dialog = LoadingDialog.createLoadingDialog(this, "修改中...");
            dialog.show();

            WebService service = WebService.getInstance();
            service.changePassword(mobile, code, password, new WebService.ResultCallback() {
                @Override
                public void onError(int code, String reason) {
                    super.onError(code, reason);
                    dialog.dismiss();

                    // Posts message 201 with the code and reason; the 201 case in dispatchMessage
                    // toasts msg.obj.
                    postMessage(201, code, reason);
                }

                @Override
                public void onSuccess(Object data) {
                    super.onSuccess(data);
                    dialog.dismiss();

                    postToast("密码修改成功，请登录");

                    Intent intent = new Intent();
                    Bundle b = new Bundle();
                    // Hands the number as mobileEdit reads at success time back to the caller
                    // under "mobile_phone", with RESULT_OK.
                    b.putString("mobile_phone", mobileEdit.getText().toString());
                    intent.putExtras(b);
                    setResult(RESULT_OK, intent);

                    // Finishing returns the RESULT_OK intent set above to the activity that
                    // launched this screen.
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
            inputMethodManager.hideSoftInputFromWindow(YKTPasswordActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            // The third argument is 1 here and 0 on the registration screen; the outcome is read
            // from getResultCode only when the popup is dismissed.
            PayPasswordPopup popup= new PayPasswordPopup(this, mobile, 1);
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Only RESULT_OK starts the countdown. Any other dismissal leaves
                    // getCodeView enabled for another try.
                    if (popup.getResultCode() == RESULT_OK) {
                        handler.sendEmptyMessage(205);
                    }
                }
            });

            popup.showAtLocation((View) findViewById(R.id.layoutContent), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else if (v.getId() == R.id.tv_serviceitem) {
            Intent intent = new Intent(this, TermServiceActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.btn_flushverifyimage) {
            refreshVerifyImage();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_yktpassword);
        initViews();

        titleView.setText(R.string.title_activity_password);

        // Reset after initViews; the prefilled setText ran before the watchers existed, so they
        // read countdown only on later edits.
        countdown = 0;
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
        // A countdown still pending when the screen returns restarts the timer from its stored
        // value, so 42 seconds left continues at 42s.
        if (countdown > 0) {
            startTimer();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
