/*
 * Provides a base activity that gives its subclasses a main-thread handler, toast helpers, a
 * one-second tick timer and optional connectivity callbacks. Background work reports back through
 * postMessage, postToast or the timer. Every message lands in dispatchMessage on the thread that
 * ran onCreate, where subclasses handle their own codes and pass the rest up to this class. The
 * activity adds itself to the application's list in onCreate and removes itself in finish, which
 * is what lets handleForcedLogout close the other screens. The timer is stopped in both finish and
 * onDestroy.
 */
package com.torraren.bicyclexa;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the click listener so subclass layouts can route buttons to the activity; any id a
 * subclass does not handle should reach this onClick through super.
 */
public class BaseActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Set only by startTimer; after cancelTimer the reference stays set, but the Timer no longer
	 * runs.
	 */
	Timer timer = null;
	/**
	 * Null until onCreate runs, so postMessage, postToast and postToastWithDuration must not be
	 * called before that.
	 */
	protected Handler handler;
	protected TextView titleView;
	
	private ConnectivityReceiver receiver;
	private TimerTask timerTask;
	
	/**
	 * 处理接收到的消息
	 * @param msg 收到的消息
	 */
	protected void dispatchMessage(Message msg) {
		// Code 101 is the toast request from postToast and postToastWithDuration. An arg1 of 0
		// shows a plain short system toast, and any other value shows the custom layout with
		// LENGTH_LONG, so postToastWithDuration("x", 3000) still gets LENGTH_LONG. Other codes,
		// including the timer's 100, are ignored here.
		switch(msg.what){
		case 101:
			if(msg.arg1 == 0) {
				Toast.makeText(BaseActivity.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
			} else {
				showToast(BaseActivity.this, (String)msg.obj, Toast.LENGTH_LONG);
			}
			break;
		}
	}
	
	/**
	 * 处理强制下线，在网络访问过程中，
	 * 当返回代码为5000时，该方法会返回true，
	 * 调用者应检测到该返回值，当时应直接返回，而不是其他处理
	 * @param resultCode 需要判断的返回代码
	 * @param errorDesc 强制登出的显示消息，当返回代码不为5000时，该消息会被显示出来
	 * @return 是否已强制下线
	 */
	protected boolean handleForcedLogout(int resultCode, String errorDesc) {
		// On true the caller must return at once, because this activity is already finished and
		// the login screen has been started. finishOtherActivities is then given the login class
		// name.
		if(resultCode == 5000) {
			finish();
			startActivity(new Intent(BaseActivity.this, YKTLoginActivity.class));
			Toast.makeText(BaseActivity.this, "当前帐号已在其他终端登录，请重新登录！", Toast.LENGTH_SHORT).show();
			((UmApplication)getApplication()).finishOtherActivities("YKTLoginActivity");
			
			return true;
		} else {
			showToast(BaseActivity.this, errorDesc, Toast.LENGTH_LONG);
			return false;
		}
	}
	
	@Override
	public void finish() {
		// Stopping the timer first keeps tick messages from arriving after the activity closes;
		// the removal mirrors the addActivity call in onCreate.
		cancelTimer();
		
		((UmApplication)getApplication()).removeActivity(this);
		super.finish();
	}

	public void initViews() {
		titleView = (TextView) findViewById(R.id.tv_header_title);
		ImageView imgMenu = (ImageView) findViewById(R.id.btn_menu);
	}
	
	/**
	 * 返回上级，只完成关闭自身的功能，如果在子类中有其他处理，请重载该方法
	 */
	protected void goBack() {
		finish();
	}

	@Override
	public void onClick(View view) {
		// Only the back button is handled here; subclasses forward ids they do not know to this
		// method.
		switch(view.getId())
		{
		case R.id.btn_back:
			goBack();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before any content view is set, so it comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		((UmApplication)getApplication()).addActivity(this);
		
		// Created during onCreate on the main thread, so dispatchMessage always runs there, even
		// when messages are sent from worker or timer threads.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				BaseActivity.this.dispatchMessage(msg);
			}
			
		};
	}
	
	@Override
	protected void onDestroy() {
		// Also cancelled here because the activity can be destroyed without going through finish.
		cancelTimer();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	protected void postMessage(int what, int arg, String obj) {
		// Callable from any thread; the message is handled later by dispatchMessage on the
		// handler's thread.
		Message msg = handler.obtainMessage(what);
		msg.arg1 = arg;
		msg.obj = obj;
		
		handler.sendMessage(msg);
	}
	
	/**
	 * 注册网络状态广播
	 */
	protected void registerConnectivityReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// The receiver is registered at the highest priority, and each registration must be
		// matched by unregisterConnectivityReceiver.
		filter.setPriority(Integer.MAX_VALUE);
		receiver = new ConnectivityReceiver();
		registerReceiver(receiver, filter);
	}
	
	protected void startTimer() {
		// Cancelling first keeps at most one schedule alive. The task posts code 100 immediately
		// and then every 1000 ms from the Timer's own thread. The base dispatchMessage ignores
		// 100, so a subclass must handle it.
		cancelTimer();
		
		timerTask = new TimerTask() {
			
			@Override
			public void run() {
				handler.sendEmptyMessage(100);
			}
		};
		
		timer = new Timer();
		timer.schedule(timerTask, 0, 1000);
	}
		
	public void showToast(Context context, String text, int duration){
		// Builds a toast around the custom layout_toast view instead of the system style; it is
		// used for long toasts and for the error text in handleForcedLogout.
		Toast toast = new Toast(context);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.layout_toast, null);
		
		TextView txtToast = (TextView) view.findViewById(R.id.tv_toast);
		txtToast.setText(text);
		
		toast.setView(view);
		toast.setDuration(duration);
		toast.show();
	}
	
	/**
	 * 显示文字通知，文字显示较短的时间
	 * 
	 * @param info
	 * 		显示的内容
	 */
	protected void postToast(String info) {
		Message msg = handler.obtainMessage(101);
		msg.obj = info;
		msg.arg1 = 0;
		msg.sendToTarget();
	}
	
	/**
	 * 根据指定的时间显示文字通知
	 * 
	 * @param info
	 * 		显示的内容
	 * @param duration
	 * 		为0时使用系统短提示，否则使用自定义提示
	 */
	protected void postToastWithDuration(String info, int duration) {
		Message msg = handler.obtainMessage(101);
		msg.obj = info;
		msg.arg1 = duration;
		msg.sendToTarget();
	}
	
	protected void cancelTimer() {
		// Timer.cancel may be called repeatedly, so calling this from both finish and onDestroy
		// does no harm.
		if(timer != null)
			timer.cancel();
	}
	
	/**
	 * 取消网络状态广播注册
	 */
	protected void unregisterConnectivityReceiver() {
		unregisterReceiver(receiver);
	}

	/**
	 * Empty hook; it is called with true only when there is an active network that reports itself
	 * connected.
	 */
	protected void onNetworkStateChanged(boolean connected) {
	}
	
	public class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				
				// 获取网络状态信息
				NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
				// No active network at all counts as disconnected.
				if(networkInfo != null) {
					if(networkInfo.isConnected()) {
						onNetworkStateChanged(true);
					} else {
						onNetworkStateChanged(false);
					}
				} else {
					onNetworkStateChanged(false);
				}
			}
		}
		
	}
}
