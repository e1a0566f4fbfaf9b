/*
 * Password login screen that also restores a session automatically. Text watchers keep the mobile
 * and password fields in sync and enable the next button only for a valid phone number with a
 * password. Next validates the fields, shows a loading dialog and calls loginByPassword. Success
 * stores the user and sends message 202 to open MainActivity, and errors send message 201 to show
 * a toast. When the network comes back after being down, autoLogin refreshes the stored token the
 * same way.
 */
package com.torraren.bicyclexa;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.torraren.bicyclexa.model.UserInfo;
import com.torraren.bicyclexa.observer.BaseContentObserver;
import com.torraren.bicyclexa.service.WebService;
import com.torraren.widget.LoadingDialog;

import app.update.AppLogger;
import app.update.PhoneValidator;
import app.update.StringUtil;

public class YKTLoginActivity extends BaseActivity {
	 private EditText mobileInput;
	 private Button nextButton;
	 private EditText passwordInput;
	 /**
	  * Mirror the current field text through the text watchers, so the button checks can read the
	  * other field's value.
	  */
	 private String mobile = null;
	 private String password = null;
	 BaseContentObserver contentObserver;
	 /**
	  * Holds the last network state. Because it starts true, only a change from
	  * unavailable to available triggers autoLogin.
	  */
	 private boolean wasNetworkAvailable = true; // 用于监测网络状态
	 //自动登录，保持保录态
	 private void autoLogin(){
	    	UmApplication app = (UmApplication)getApplication();
	    	final UserInfo userinfo = app.getUserEntity();
	    	// Does nothing without a stored user and a non-empty token.
	    	if(userinfo!=null && !StringUtil.isEmpty(userinfo.token)){
	    		// 保持登录态的方法
	    		WebService.getInstance().refreshLogin(userinfo.userId, userinfo.token, new WebService.ResultCallback(){

	    			@Override
	    			public void onError(int code, String message) {
	    				super.onError(code, message);
	    				YKTLoginActivity.this.postMessage(201, code,message);
	    			}

	    			@Override
	    			public void onSuccess(Object message) {
	    				super.onSuccess(message);
	    				UserInfo entity = (UserInfo)message;
	    				AppLogger.debug("loginByToken succeed, entity= "+entity);
	    				((UmApplication)getApplication()).setUserEntity(entity, true);
	    				// Message 202 is shared with password login: it opens MainActivity with
	    				// showMain and finishes this screen.
	    				YKTLoginActivity.this.handler.sendEmptyMessage(202);
	    			}
	    		});
	    	}
	    }
	@Override
	protected void dispatchMessage(Message msg) {
		super.dispatchMessage(msg);
		switch (msg.what) {
		case 201:
			Toast.makeText(this, (String)msg.obj, Toast.LENGTH_SHORT).show();
			break;
		case 202:
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("showMain", true);
			this.startActivity(intent);
			this.finish();
			break;
		}
	}
	@Override
	public void initViews() {
		super.initViews();
		UserInfo userinfo = ((UmApplication)YKTLoginActivity.this.getApplication()).getUserEntity();
		if(userinfo!=null){
			mobile = userinfo.mobile;
			password = userinfo.nickname;
		}
        mobileInput = (EditText)findViewById(R.id.et_login_mobile);
        if(!StringUtil.isEmpty(mobile)){
        	mobileInput.setText(mobile);
        }
        passwordInput = (EditText)findViewById(R.id.et_login_password);
        nextButton = (Button)findViewById(R.id.btn_next);
        // Starts disabled; only the text watchers below enable it.
        nextButton.setEnabled(false);
        mobileInput.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				mobile = s.toString();// 实时监听
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String mobile = s.toString();
				// onTextChanged runs before afterTextChanged, so the new mobile text comes from s,
				// while password is the value saved by the other watcher.
				nextButton.setEnabled(!StringUtil.isEmpty(mobile)&& PhoneValidator.isPhone(mobile) && !StringUtil.isEmpty(password));
			}
        });
        passwordInput.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				password = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The password must be at least 4 characters: "abc" keeps the button disabled and
				// "abcd" enables it, provided the mobile number is valid.
				nextButton.setEnabled(s.length()>=4 && !StringUtil.isEmpty(mobile)&& PhoneValidator.isPhone(mobile));
			}
        });
	}
	@Override
	protected void onNetworkStateChanged(boolean isAvailable) {
		super.onNetworkStateChanged(isAvailable);
		if(isAvailable){
			// Logs in only on a change from unavailable to available; for example false then true
			// calls autoLogin, while true then true does not.
			if(!wasNetworkAvailable){
				autoLogin();
			}
		}
		wasNetworkAvailable = isAvailable;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 100 is the change-password screen; its result fills the mobile field.
		if(requestCode==100){
			if(resultCode==RESULT_OK){
				Bundle bundle = data.getExtras();
				if(bundle!=null){
					mobileInput.setText(bundle.getString("mobile_phone"));
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId()== R.id.btn_next){
	    	String passwordText = passwordInput.getText().toString();
	    	String mobileText = mobileInput.getText().toString();
	    	// Checks the actual field text again, in order: empty mobile, empty password, then
	    	// non-alphanumeric password, stopping at the first failure.
	    	if (StringUtil.isEmpty(mobileText)){
	    		Toast.makeText(this, "手机号码不能为空!", Toast.LENGTH_SHORT).show();
	    		return;
	    	}
	    	else if (StringUtil.isEmpty(passwordText)){
	    		Toast.makeText(this, "密码不能为空!", Toast.LENGTH_SHORT).show();
	    		return;
	    	}
	    	else if(!StringUtil.isAlphanumeric(passwordText)){
		    	Toast.makeText(this, "密码仅允许字母和数字组合!", Toast.LENGTH_SHORT).show();
		    	return;
	    	}
			final Dialog dialog = LoadingDialog.createLoadingDialog(YKTLoginActivity.this,"登录中...");
			dialog.show();
			WebService.getInstance().loginByPassword(mobileText, passwordText, new WebService.ResultCallback(){

				@Override
				public void onError(int code, String message) {
					super.onError(code, message);
					// The dialog is dismissed on both outcomes before the handler message is
					// posted.
					dialog.dismiss();
					YKTLoginActivity.this.postMessage(201, code,message);
				}

				@Override
				public void onSuccess(Object message) {
					super.onSuccess(message);
					dialog.dismiss();
					UserInfo entity = (UserInfo)message;
					((UmApplication)getApplication()).setUserEntity(entity, true);
					YKTLoginActivity.this.handler.sendEmptyMessage(202);					
				}
				
			});
		}
		else if(v.getId() == R.id.btn_register){
			Intent intent = new Intent(this, YKTRegisterActivity.class);
			startActivity(intent);
			// Opening registration finishes the login screen, unlike the change-password screen,
			// which returns here with a result.
			this.finish();
		}
		else if(v.getId()==R.id.btn_chgpassword){
			Intent intent = new Intent(this, YKTPasswordActivity.class);
			startActivityForResult(intent,100);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yktlogin);
        initViews();
    	// Paired with the unregister call in onDestroy.
    	registerConnectivityReceiver();
	}
	@Override
	protected void onDestroy() {
	    if(contentObserver != null){
	    	getContentResolver().unregisterContentObserver(contentObserver);
	    }
    	unregisterConnectivityReceiver();
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
}
