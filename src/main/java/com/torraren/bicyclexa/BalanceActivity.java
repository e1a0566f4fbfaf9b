/*
 * Shows the user's balance and deposit, lets the user recharge through a web payment screen, and
 * pays or refunds the deposit. Network callbacks don't touch views; they post numbered messages to
 * the handler, and dispatchMessage does the view work. Screens opened for a result use request
 * code 10 for recharge and 11 for deposit or certification. onActivityResult forwards that code as
 * arg1 of message 1 so the matching views refresh. The deposit status is re-read from the server
 * on create, after every returned screen and after a refund, and message 2 then redraws both
 * balance and deposit.
 */
package com.torraren.bicyclexa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.torraren.bicyclexa.model.UserInfo;
import com.torraren.bicyclexa.service.WebService;
import com.torraren.widget.LoadingDialog;

import app.update.AppLogger;
import app.update.DebouncedClickListener;
import app.update.StringUtil;

import java.net.URLEncoder;

import org.json.JSONObject;

public class BalanceActivity extends BaseActivity {
	UserInfo userInfo;
	private TextView balanceView;
	private TextView depositView;
	private TextView depositButton;

	private void rechargeBalance() {
		final Dialog dialog = LoadingDialog.createLoadingDialog(this, "获取中...");
		dialog.show();
		// This local copy shadows the field and is read fresh from the application at each
		// recharge.
		UserInfo userInfo = ((UmApplication)getApplication()).getUserEntity();
		WebService.getInstance().rechargeByYkt(userInfo.userId,new WebService.ResultCallback(){
	
			@Override
			public void onError(int resultCode, String errorInfo){
				super.onError(resultCode,errorInfo);
				dialog.dismiss();
				AppLogger.info("rechargeByYKT failed " + resultCode);
				// Message 701 carries the error text for a toast; message 700 carries the server's
				// recharge data.
				handler.obtainMessage(701,errorInfo)
				.sendToTarget();
			}
			
			@Override
			public  void onSuccess(Object result) {
				dialog.dismiss();
				handler.obtainMessage(700,result)
				.sendToTarget();
			}	
		});
	}

	private void refreshBalance() {
		if (userInfo==null)
			return;
		// The balance is held in hundredths. For example, 1200 divides evenly and shows as 12,
		// while 1250 goes to the two-decimal formatter as 12.5.
		if (userInfo.balance % 100 == 0) {
			balanceView.setText("" + userInfo.balance / 100);
		} else {
			balanceView.setText(StringUtil
					.formatTwoDecimals(0.01 * userInfo.balance));
		}
	}

	@Override
	protected void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 700: // recharge data received, open the payment page
			JSONObject jsonObject = (JSONObject)msg.obj;
			String params = jsonObject.toString();
			// The whole JSON object is serialized and URL-encoded so it can travel as the single
			// data query parameter of the payment page, which opens with request code 10.
			String encodeValue = URLEncoder.encode(params);
			String htmlUrl = "https://pay.example/payplant/baseinfo/wxpayinfo_loadPage.do?data=" + encodeValue;
			Intent intent = new Intent(BalanceActivity.this,ThirdRechargeActivity.class);
			intent.setData(Uri.parse(htmlUrl));
			startActivityForResult(intent,10);
			break;
		case 701: // recharge request failed
			postToast((String)msg.obj);
			break;
		case 4: // deposit refund failed
			handleForcedLogout(msg.arg1, (String) msg.obj);
			break;
		case 3: // deposit refunded
			// The status is cleared locally first so the deposit views switch at once, before the
			// server refresh posts message 2.
			userInfo.depositStatus = 0;
			updateDepositViews();
			requestDepositStatus();
			Toast.makeText(this,"退款成功!",Toast.LENGTH_LONG).show();
			break;
		case 1: // returned from a recharge screen, arg1 is the request code
			// Code 10 is the recharge page and only redraws the balance from the cached user. Any
			// other code came from the deposit or certification screens and refreshes the deposit.
			if (msg.arg1==10) {
				refreshBalance();
			}
			else {
				updateDepositViews();
				requestDepositStatus();
			}
			break;
		case 2: // account info refreshed
			refreshBalance();
			updateDepositViews();
			break;
		default:
			super.dispatchMessage(msg);
			break;
		}
	}

	@Override
	public void initViews() {
		super.initViews();
		balanceView = ((TextView) findViewById(R.id.tv_balance));
		refreshBalance();
		TextView tv = ((TextView) findViewById(R.id.tv_header_right));
		tv.setVisibility(View.VISIBLE);
		tv.setText(R.string.balancedetail_title);
		Button payButton = (Button) findViewById(R.id.btn_pay_balance);
		depositView = (TextView) findViewById(R.id.tv_deposit);
		depositButton = (TextView) findViewById(R.id.btn_back_deposit);
		updateDepositViews();
		findViewById(R.id.btn_back_deposit).setOnClickListener(new DebouncedClickListener(){
			@Override
			public void onSingleClick(View v) {
				// Status 2 means a deposit is held, so the click offers a refund. Otherwise a user
				// with isCertificated 1 goes to the deposit screen and anyone else to
				// certification first, both with request code 11.
				if(userInfo.depositStatus==2)
					showBackDepositDialog();
				else if (userInfo.isCertificated==1){
					Intent depositIntent=new Intent(BalanceActivity.this,DepositActivity.class);
					startActivityForResult(depositIntent,11);
				}else{
					Intent certificationIntent=new Intent(BalanceActivity.this,CertificationActivity.class);
					startActivityForResult(certificationIntent,11);
				}
			}
		});
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for every returned screen, even a cancelled one; message 1 is posted only on
		// RESULT_OK.
		requestDepositStatus();
		if (resultCode==RESULT_OK) {
			Message msg = handler.obtainMessage(1);
			msg.arg1=requestCode;
			msg.sendToTarget();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_header_right:
			startActivity(new Intent(this, BalanceDetailActivity.class));
			break;
		case R.id.btn_pay_balance:
			rechargeBalance();
			break;	
		case R.id.btn_back_deposit:
			break;	
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_balance);
		userInfo = ((UmApplication)getApplication()).getUserEntity();
		initViews();
		titleView.setText(R.string.balance_title);
		requestDepositStatus();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void showBackDepositDialog() {
		// No refund is offered unless a deposit is held.
		if(userInfo.depositStatus!=2)
			return;
		final AlertDialog dialog = LoadingDialog.createLayoutDialog(this, R.layout.dialog_backdeposit);
	    		dialog.show();
	    		dialog.findViewById(R.id.btn_ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						refundDeposit();
					}
				});
	    		dialog.findViewById(R.id.btn_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
	}
	
	private void updateDepositViews(){
		// Only status 2 shows a deposit of 300 with the return label; every other status shows 0
		// with the recharge label.
		if (userInfo.depositStatus!=2){
			depositView.setText("0");
			depositButton.setText(R.string.balance_deposit_recharge);
		}else{
			depositView.setText("300");
			depositButton.setText(R.string.balance_deposit_return);
		}
	}
    
	private void requestDepositStatus(){
		// On success, message 2 is posted and the balance and deposit views refresh.
		WebService.getInstance().refreshAccountInfo(userInfo, 1,new WebService.ResultCallback() {
			@Override
			public void onError(int resultCode, String errorInfo) {
				super.onError(resultCode,errorInfo);
			}
			@Override
			public void onSuccess(Object arg) {
				super.onSuccess(arg);
				handler.sendEmptyMessage(2);
			}					
		});
	}
	
    private void refundDeposit() {
    	final Dialog dialog = LoadingDialog.createLoadingDialog(this, "退款中...");
		dialog.show();
		WebService.getInstance().returnDeposit(userInfo.userId,new WebService.ResultCallback(){
			@Override
			public void onError(int resultCode, String errorInfo) {
				super.onError(resultCode,errorInfo);
				dialog.dismiss();
				// Message 4 carries the result code in arg1 and the error text in obj, which
				// dispatchMessage hands to handleForcedLogout.
				postMessage(4,resultCode,errorInfo);
			}
			
			@Override
			public void onSuccess(Object arg) {
				super.onSuccess(arg);
				handler.sendEmptyMessage(3);
				dialog.dismiss();
			}	
		});
	}
}
