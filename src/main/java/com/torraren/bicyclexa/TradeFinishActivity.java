/*
 * Shows the summary of a finished rental passed in the intent as "trade": start and end time,
 * duration and fee, with a countdown label that closes the screen when it reaches zero. If the
 * trade has a fee, an order number and payStatus 3, initViews posts message 10, and
 * dispatchMessage then opens a confirmation dialog. Confirming pays through WebService, and
 * cancelling posts 12 to reveal the pay button. The pay button runs startPay, which makes the same
 * payOrder call behind a loading dialog. A failure from either path comes back as message 11,
 * which toasts the error and shows the pay button again.
 */
package com.torraren.bicyclexa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torraren.bicyclexa.model.RentRecord;
import com.torraren.bicyclexa.model.UserInfo;
import com.torraren.bicyclexa.service.WebService;
import com.torraren.widget.LoadingDialog;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.update.DateUtils;
import app.update.StringUtil;

public class TradeFinishActivity extends BaseActivity {
	private Button payButton;

	RentRecord trade;
	private TextView timesView;
	/**
	 * Ticks left on the countdown; each message 100 takes one off, and the screen closes when it
	 * reaches exactly 0.
	 */
	int remainingSeconds = 30;	
	private TextView startTimeView;
	private TextView endTimeView;
    private TextView tradeLengthView;
    private TextView feeView;
	private IWXAPI wxApi = null;
	UserInfo userEntity;

	/**
	 * The dialog's text shows the fee scaled by 0.01 with two decimals, so a fee of 250 reads
	 * 2.50.
	 */
	private void showPayConfirmDialog() {
		  final AlertDialog dialog= LoadingDialog.createLayoutDialog(this, R.layout.dialog_confirmpay);
		  TextView feemsg =(TextView) dialog.findViewById(R.id.tv_fee_message);
		  feemsg.setText(String.format(getResources().getString(R.string.message_feedetail), StringUtil.formatTwoDecimals(trade.fee * 0.01d)));
	      final ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.progressBar);
	        dialog.show();

	        View btnOk = dialog.findViewById(R.id.btn_ok);
	        btnOk.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	            	// The progress bar stays up until payOrder answers. On success the dialog only
	            	// closes, and unlike startPay it changes neither payStatus nor the pay button.
	            	pb.setVisibility(View.VISIBLE);
	            	WebService.getInstance().payOrder(userEntity.userId, trade.orderNo, trade.fee, new WebService.ResultCallback(){

						@Override
						public void onError(int errorCode, String error) {
							super.onError(errorCode, error);
							dialog.dismiss();
							postMessage(11, errorCode, error);
					}

	            		@Override
	            		public void onSuccess(Object result) {
	            			super.onSuccess(result);
	            			dialog.dismiss();
	            		}
	            	});
	            }
	        });
	        View btnCancel = dialog.findViewById(R.id.btn_cancel);
	        btnCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					// Declining leaves the trade unpaid, so message 12 shows the pay button for a
					// later attempt.
					handler.sendEmptyMessage(12);// 没有支付
				}
			});

	}
	
	
	/**
	 * Sends the same payOrder request as the confirmation dialog, but from the pay button, with a
	 * loading dialog in place of the progress bar.
	 */
	private void startPay() {
    	final Dialog dialog = LoadingDialog.createLoadingDialog(this, "订单支付中...");
    	dialog.show();
    	WebService.getInstance().payOrder(userEntity.userId, trade.orderNo, trade.fee, new WebService.ResultCallback() {
        	@Override
        	public void onError(int errorCode, String error) {
        		super.onError(errorCode, error);
        		dialog.dismiss();
        		postMessage(11, errorCode, error);
        	}
        	
        	@Override
        	public void onSuccess(Object result) {
        		super.onSuccess(result);
        		// The local record is marked paid and the button is hidden, so this screen offers
        		// no second payment of the order; the view change is posted to the UI thread.
        		trade.payStatus = 1;
        		runOnUiThread(new Runnable() {
        			@Override
        			public void run() {
        				payButton.setVisibility(View.GONE);
        			}
        		});
        		dialog.dismiss();
        	}
        });
	}
    

    
	@Override
	protected void dispatchMessage(Message msg) {

		// Message codes: 100 is a countdown tick, 10 opens the confirmation dialog, 11 is a
		// payment failure and 12 is a declined payment.
		switch (msg.what) {
		case 100: {
			remainingSeconds--;
			
			this.timesView.setText(this.remainingSeconds + "秒");
			
			if(this.remainingSeconds == 0){
				this.finish();
			}
				
			break;
		}
			
		case 12:
			payButton.setVisibility(View.VISIBLE);
			break;
			
		case 11:
			// The toast shows msg.obj in parentheses after the failure text, and the button comes
			// back so payment can be retried.
			postToast(String.format("%s(%s)","支付失败",msg.obj));
			payButton.setVisibility(View.VISIBLE);
			break;
			
		case 10:
			showPayConfirmDialog();
			break;
			
		}
		super.dispatchMessage(msg);
	}

	@Override
    public void initViews() {
    	 super.initViews();
		
        this.payButton=(Button) this.findViewById(R.id.btn_pay);
        this.timesView=(TextView) this.findViewById(R.id.tv_times); 
        startTimeView = (TextView) this.findViewById(R.id.tv_trade_starttime);
        endTimeView = (TextView) this.findViewById(R.id.tv_trade_endtime);
        tradeLengthView = (TextView)this.findViewById(R.id.tv_trade_length);
        feeView = (TextView)this.findViewById(R.id.tv_trade_fee);
        // Without a trade extra, the labels keep their layout text and no payment prompt is
        // posted.
        if(this.trade != null) {
        	
            this.startTimeView.setText(DateUtils.formatDate(trade.rentTime));
            this.endTimeView.setText(DateUtils.formatDate(trade.returnTime));
            this.feeView.setText(StringUtil.formatTwoDecimals(trade.fee * 0.01d) + "元");
            
            // tradeLength is split into days, hours and minutes, and leftover seconds are dropped.
            // For example, 90061 gives 1 day with 3661 left, then 1 hour with 61 left, then 1
            // minute, shown as 1天1小时1分钟; the day part is left out when it is 0.
            int length = trade.tradeLength;
            int day = length / 86400;
            int remainder = length % 86400;
            int hour = remainder / 3600;
            remainder = remainder % 3600;
            int minute = remainder / 60;
            String lengthText = (day != 0 ? String.format("%d天", day) : "") + String.format("%d小时", hour) + String.format("%d分钟", minute);
            
    		this.tradeLengthView.setText(lengthText);
    		
    		// The prompt goes through the handler, so the dialog opens when message 10 is
    		// dispatched rather than inside initViews.
    		if(trade.fee > 0
    		   && trade.orderNo != null
    		   && trade.payStatus == 3){
    			this.handler.sendEmptyMessage(10);
    		}
    		
        }
    }
    
	@Override
	public void onClick(View view) {
		super.onClick(view);
	
		if(view.getId() == R.id.btn_pay){
			this.startPay();
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_tradefinish);
		// trade and userEntity are set before initViews, which reads trade for the labels and the
		// payment prompt; every payOrder call later reads userEntity.userId.
		this.trade = (RentRecord) this.getIntent().getSerializableExtra("trade");
		UmApplication app = (UmApplication)this.getApplication();
		this.userEntity = app.getUserEntity();
		
		this.wxApi = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID");
        this.wxApi.registerApp("YOUR_WECHAT_APP_ID");
        
		this.initViews();
        this.titleView.setText(R.string.return_title);
        // The countdown starts last, after the views it updates exist.
        this.startTimer();
	}
	

}
