/*
 * Decides where the app opens at launch. In debug mode it goes straight to GuideActivity, and with
 * no stored user it opens MainActivity. Otherwise it refreshes the login with the stored token: on
 * success the new UserInfo is saved and MainActivity opens with showMain, and on error message 1
 * opens MainActivity and shows the server message. Every path finishes this screen.
 */
package com.torraren.bicyclexa;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.torraren.bicyclexa.model.UserInfo;
import com.torraren.bicyclexa.service.WebService;

import app.update.AppLogger;

public class WelcomeActivity extends BaseActivity{
	
	@Override
	protected void dispatchMessage(Message msg) {
		super.dispatchMessage(msg);
		switch (msg.what) {
		case 1:
			// Error path: MainActivity opens without showMain, and the error text is shown from
			// msg.obj.
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("showWelcome", false);
			WelcomeActivity.this.startActivity(intent);
			Toast.makeText(this, (String)msg.obj, Toast.LENGTH_SHORT).show();
			this.finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// Debug mode skips the layout and the login refresh entirely.
    	if(((UmApplication)getApplication()).isDebugMode()){
			Intent intent = new Intent(this, GuideActivity.class);
			startActivity(intent);
			this.finish();
    		return;
    	}
        setContentView(R.layout.activity_welcome);
        UmApplication app = (UmApplication)getApplication();
        UserInfo userinfo = app.getUserEntity();
    	if(userinfo==null){
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("showWelcome", false);
			WelcomeActivity.this.startActivity(intent);
			this.finish();
    		return;
    	}
    	//保持登录态的方法
    	WebService.getInstance().refreshLogin(userinfo.userId, userinfo.token, new WebService.ResultCallback(){

			@Override
			public void onError(int code, String message) {
				super.onError(code, message);
				// The code travels as arg1 and the message text as obj, which case 1 reads back.
				WelcomeActivity.this.postMessage(1, code,message);
			}

			@Override
			public void onSuccess(Object message) {
				super.onSuccess(message);
				// The success payload is expected to be a UserInfo; it replaces the stored user
				// before MainActivity opens.
				UserInfo entity = (UserInfo)message;
	        	AppLogger.debug("loginByToken succeed, entity= "+entity);
	        	((UmApplication)getApplication()).setUserEntity(entity, true);
				Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
				intent.putExtra("showWelcome", false);
				intent.putExtra("showMain", true);
				WelcomeActivity.this.startActivity(intent);
				WelcomeActivity.this.finish();			
			}
    		
    	});
	}
}
