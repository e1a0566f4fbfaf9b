/*
 * Runs payment for a PayOrder passed in the intent extra "order", letting the user pick one of
 * three methods whose index is held in payType. Index 0 opens the FftpayActivity page, 1 uses the
 * WeChat SDK and 2 uses the Alipay SDK, with 1 preselected. Network and SDK calls run on worker
 * threads or in other activities and report back as message codes 1001 to 1011, all handled in
 * dispatchMessage on the main thread. Every successful path goes through refreshAfterPayment,
 * which reloads the account and then shows a dialog that ends the activity with RESULT_OK; most
 * failures toast and close. Subclasses must set the layout and call initPayOptions before clicks
 * arrive.
 */
package com.torraren.bicyclexa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.torraren.bicyclexa.model.PayOrder;
import com.torraren.bicyclexa.model.UserInfo;
import com.torraren.bicyclexa.service.WebService;
import com.torraren.bicyclexa.service.WebService.ResultCallback;
import com.torraren.widget.LoadingDialog;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.pay.alipay.util.PayResult;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends BaseActivity {
	/**
	 * Created on the first WeChat payment and reused afterwards; launchWechatPay relies on
	 * startWechatPay having set it.
	 */
	private IWXAPI wxApi = null;
	
	/**
	 * Size of payButtons; payType values 0 to 2 index into it.
	 */
	private int buttonCount = 3;
	private RadioButton[] payButtons;
	
	protected PayOrder order;
	protected int payType;
	
	private void startWechatPay() {
		if(wxApi == null) {
			wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
			wxApi.registerApp("YOUR_WECHAT_APP_ID");
		}
		
		// Fetching the order parameters is a network call, so it runs off the main thread. The
		// result, which may be null, arrives as code 1009, and a null result is dropped there
		// without any message.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				WebService service = WebService.getInstance();
				String orderInfo = service.getWxpayOrderInfo(order.sequence, order.orderNo);
				Message msg = handler.obtainMessage(1009);
				msg.obj = orderInfo;
				msg.sendToTarget();
			}
		}).start();
	}
	
	private void launchWechatPay(String orderInfo) {
		PayReq payReq = new PayReq();
		try {
	        // The server string must be a JSON object with all seven keys; bad JSON or a missing
	        // key raises JSONException and posts 1003. After sendReq, the outcome comes back later
	        // through wxPayReceiver, not from this call.
	        JSONObject json = new JSONObject(orderInfo);
			payReq.appId = json.getString("appid");
			payReq.partnerId = json.getString("partnerid");
			payReq.prepayId = json.getString("prepayid");
			payReq.packageValue = json.getString("package");
			payReq.nonceStr = json.getString("noncestr");
			payReq.timeStamp = json.getString("timestamp");
			payReq.sign = json.getString("sign");

			wxApi.sendReq(payReq);
		}catch(JSONException e){
			e.printStackTrace();
			handler.sendEmptyMessage(1003);
		}
	}
	
	/**
	 * 根据选择的支付方式高亮相应的按钮
	 * @param iType 0 付费通，1 微信支付，2 支付宝支付
	 */
	private void selectPayType(int iType) {
		// A value of buttonCount or more leaves every button unchecked but is still stored, and
		// onConfirmPay then does nothing for it.
		for(int i = 0; i < buttonCount; i++) {
			payButtons[i].setChecked(false);
		}
		
		if(iType < buttonCount) {
			payButtons[iType].setChecked(true);
		}
		
		payType = iType;
	}
	
	private BroadcastReceiver wxPayReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only type 5 is acted on. An errCode of 0 posts 1007 and leads to
			// refreshAfterPayment; any other code posts 1008, which toasts and closes. An intent
			// without errCode reads as 0 and so counts as success.
			int type = intent.getIntExtra("type", 0);
			if(type == 5) {
				int errCode = intent.getIntExtra("errCode", 0);
				if(errCode == 0) {
					handler.sendEmptyMessage(1007);
				} else {
					Message msg = handler.obtainMessage(1008);
					msg.arg1 = errCode;
					msg.obj = intent.getStringArrayExtra("errStr");
					msg.sendToTarget();
				}
			}
		}
	};
	
	private void showNoticeDialog(String message) {
		// Shows the given text in a one-button dialog; it is reached only through code 1011.
		final AlertDialog notifyDialog = LoadingDialog.createLayoutDialog(this, R.layout.dialog_notify);
		
		TextView txtMessage = (TextView) notifyDialog.findViewById(R.id.tv_title);
		TextView txtDetail = (TextView) notifyDialog.findViewById(R.id.tv_detail);
		
		txtMessage.setText(message);
		txtDetail.setText("");
		notifyDialog.show();
		notifyDialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				notifyDialog.dismiss();
			}
		});
	}
	
	private void refreshAfterPayment() {
		// 先更新一下用户信息中的可用金额
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Runs on a worker thread because updateAccountInfo goes to the server. A
				// JSONException is only logged and 1010 is still sent, so the success dialog
				// appears even when the balance could not be reloaded.
				try {
					UserInfo user = ((UmApplication)getApplication()).getUserEntity();
					WebService.getInstance().updateAccountInfo(user, 0);
					((UmApplication)getApplication()).setUserEntity(user, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				handler.sendEmptyMessage(1010);
			}
		}).start();
	}
	
	private void startAlipayPay() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				WebService service = WebService.getInstance();
				String orderInfo = service.getAlipayOrderInfo(order.sequence, order.orderNo);

				// An empty or null order string aborts with 1003 before the SDK is touched.
				if (TextUtils.isEmpty(orderInfo)) {
					handler.sendEmptyMessage(1003);
					return;
				}

				PayTask alipay = new PayTask(PayActivity.this);
				// payV2 blocks until the payment screen returns, which is why the whole method
				// runs on its own thread; the raw result map is handed to dispatchMessage as 1001.
				Map<String, String> result = alipay.payV2(orderInfo, true);
				Log.i("umbrella", result.toString());

				Message msg = new Message();
				msg.what = 1001;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	private void checkPayStatus() {
		WebService service = WebService.getInstance();
		// Called after the FFT page returns. An error posts 1005 with the server code in arg1 so
		// handleForcedLogout can detect 5000. An order whose status is not 1 posts 1005 with arg1
		// 0, which shows the failure toast and closes the page. Status 1 posts 1006, which takes
		// the same path as a WeChat success.
		service.queryOrder(order.sequence, order.orderNo, new ResultCallback() {
			
			@Override
			public void onError(int errCode, String errMsg) {
				super.onError(errCode, errMsg);
				postMessage(1005, errCode, errMsg);
			}
			
			@Override
			public void onSuccess(Object result) {
				PayOrder o = (PayOrder)result;
				if(o.status != 1) {
					// 订单的支付标志未置位
					handler.sendEmptyMessage(1005);
				} else {
					handler.sendEmptyMessage(1006);
				}
				super.onSuccess(result);
			}
		});
	}
	
	/**
	 * 打开付费通支付页面，返回后查询订单状态
	 */
	private void openFftPay() {
		// The loading dialog is dismissed as soon as startActivityForResult returns, so it only
		// covers building the URL. Request code 10 makes onActivityResult query the order status
		// whatever result the page sets.
		final Dialog dlg = LoadingDialog.createLoadingDialog(this, "加载中...");
		dlg.show();
		
		WebService service = WebService.getInstance();
		String url = service.buildFftpayUrl(order.sequence, order.orderNo);
		Log.i("umbrella", "FFT Url:" + url);
		
		Intent intent = new Intent(this, FftpayActivity.class);
		intent.putExtra("url", url);
		
		startActivityForResult(intent, 10);
		dlg.dismiss();
	}
	
	protected void onConfirmPay() {
		// The FFT branch goes through the handler as 1004 instead of calling openFftPay directly;
		// a payType outside 0 to 2 does nothing.
		switch(payType) {
		case 2:
			startAlipayPay();
			break;
		case 1:
			startWechatPay();
			break;
		case 0:
			handler.sendEmptyMessage(1004);
			break;
		}
	}
	
	protected void initPayOptions() {
		// Array positions must match payType values, because selectPayType indexes this array by
		// the stored type; call this after the layout is set.
		payButtons = new RadioButton[buttonCount];
		payButtons[0] = (RadioButton) findViewById(R.id.rb_fufeitong);	// 付费通
		payButtons[1] = (RadioButton) findViewById(R.id.rb_wechatpay);	// 微信支付
		payButtons[2] = (RadioButton) findViewById(R.id.rb_alipay);		// 支付宝支付
		
		selectPayType(payType);
	}
	
	protected void closePage() {
		finish();
	}
	
	protected void finishWithSuccess() {
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	@Override
	protected void dispatchMessage(Message msg) {
		switch(msg.what) {
		case 1001:
			// 同步返回需要验证的信息
			@SuppressWarnings("unchecked")
			PayResult payResult = new PayResult((Map<String, String>) msg.obj);
			// PayResult wraps the map returned by payV2. Only status 9000 counts as paid; any
			// other status toasts and closes the page without asking the server.
			String resultStatus = payResult.getResultStatus();
			// 判断resultStatus 为9000则代表支付成功
			if (TextUtils.equals(resultStatus, "9000")) {
				// 支付成功
				refreshAfterPayment();
			} else {
				// 判断resultStatus 为非9000则代表可能支付失败  
				// 支付失败
				Toast.makeText(PayActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
				
				closePage();
			}
			break;
			
		case 1010:
			// The dialog's OK button sets RESULT_OK and finishes, so the caller sees success only
			// after the user confirms.
			final AlertDialog notifyDialog = LoadingDialog.createLayoutDialog(PayActivity.this, R.layout.dialog_notify);
			
			TextView txtMessage = (TextView) notifyDialog.findViewById(R.id.tv_title);
			TextView txtDetail = (TextView) notifyDialog.findViewById(R.id.tv_detail);
			
			txtMessage.setText("支付成功");
			txtDetail.setText("");
			notifyDialog.show();
			notifyDialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					finishWithSuccess();

					notifyDialog.dismiss();
				}
			});
			break;
			
		case 1005:
			// arg1 carries the queryOrder error code, or 0 when the order was simply unpaid. A
			// value of 5000 forces logout, and anything else toasts and closes.
			if(!handleForcedLogout(msg.arg1, "支付失败")) {
				closePage();
			}
			break;

		case 1008:
			Toast.makeText(PayActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
			closePage();
			break;
			
		case 1003:
			// Unlike the other failures, this leaves the page open.
			Toast.makeText(PayActivity.this, "支付失败，请重新生成订单进行支付!", Toast.LENGTH_SHORT).show();
			break;
			
		case 1004:
			openFftPay();
			break;
			
		case 1006:
		// An FFT payment confirmed by checkPayStatus and a WeChat success both refresh the balance
		// before the success dialog.
		case 1007:
			// 需要先更新用户的充值余额
			refreshAfterPayment();
			break;
			
		case 1009:
			if(msg.obj != null) {
				launchWechatPay((String)msg.obj);
			}
			break;
			
		case 1011:
			showNoticeDialog((String)msg.obj);
			break;
			
		default:
			// Unhandled codes, including the 101 toasts from postToast, fall through to
			// BaseActivity.
			super.dispatchMessage(msg);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 10 is the FFT page; its result code is ignored and the server is asked instead.
		// Request 11 ends with RESULT_OK without any check.
		if(requestCode == 10) {
			checkPayStatus();
		}
		
		if(requestCode == 11){
			finishWithSuccess();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// The radio buttons only record the choice, and payment starts only on the confirm button.
		// Other ids, such as back, go to BaseActivity.
		switch(v.getId()) {
		case R.id.rb_fufeitong:
			selectPayType(0);
			break;
		case R.id.rb_wechatpay:
			selectPayType(1);
			break;
		case R.id.rb_alipay:
			selectPayType(2);
			break;
			
		case R.id.btn_checkout_confirm:
			onConfirmPay();
			break;
			
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The order is null if the extra is missing; it is only read once a payment starts.
		order = (PayOrder) getIntent().getSerializableExtra("order");
		
		// 默认使用微信支付
		payType = 1;
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jslt.umbrella.wxpay");
		
		// Requiring the package's PAY_RESULT permission limits which senders can deliver the
		// WeChat result broadcast to wxPayReceiver.
		registerReceiver(wxPayReceiver, intentFilter, getPackageName() + ".permission.PAY_RESULT", null);
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate.
		unregisterReceiver(wxPayReceiver);
		super.onDestroy();
	}
	
}
