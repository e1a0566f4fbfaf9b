/*
 * Shows the signed-in user's bike card in one of three layouts that are swapped into a single
 * container: a bind form when the user has no card id, a busy layout with a running rental clock
 * when a rent record is present, and otherwise an idle layout showing the card number. Button taps
 * and menu items open confirm dialogs. Those dialogs and the web service callbacks do not swap
 * layouts themselves; they send numbered messages to the handler, and dispatchMessage switches the
 * layout or shows a toast. cardInfo is read from the application object in onCreate and is updated
 * in place as the card is bound, unbound or reported lost.
 */
package com.torraren.bicyclexa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.update.DateUtils;
import app.update.StringUtil;

import com.torraren.bicyclexa.model.RentRecord;
import com.torraren.bicyclexa.model.UserInfo;
import com.torraren.bicyclexa.service.WebService;
import com.torraren.bicyclexa.service.WebService.ResultCallback;
import com.torraren.widget.LoadingDialog;
import com.torraren.widget.SharePopupMenu;

import java.util.Date;

public class CardActivity extends BaseActivity {
	/**
	 * User record holding userId, cardId and lostFlag; it must be set before initViews, which
	 * reads cardId.
	 */
	UserInfo cardInfo;
    /**
     * Current rental, or null when nothing is rented; a null record selects the idle layout.
     */
    RentRecord tradeRecord;
	
	TextView headerRight;
	LinearLayout container;
	/**
	 * Whole days of the running rental, recomputed on each timer tick.
	 */
	int rentDays = 0;
	private TextView rentTimeView;
	private TextView dayView;
	private TextView hourView;
	private TextView minuteView;
	private TextView feeView;
	/**
	 * Seconds since the rental started; refreshRentInfo sets it from the record's rent time and
	 * each updateTimer call adds one.
	 */
	private int elapsedSeconds;

    @Override
    protected void dispatchMessage(Message msg) {
        // The base class handles the message first, and the switch below then reacts to this
        // screen's codes.
        super.dispatchMessage(msg);
        switch (msg.what) {
		case 100:
			updateTimer();
			break;
		case 301:
			// Message 301 carries a rent record or null; a record switches to the busy layout and
			// restarts the clock from its rent time.
			tradeRecord = (RentRecord) msg.obj;
			if (tradeRecord == null) {
				showIdleView();
			} else {
				showBusyView();
				refreshRentInfo();
			}
			break;
		case 600:
			toggleLostState();
			break;
		case 602:
			// Reached when the lost report fails: showLostDialog already flipped lostFlag before
			// the request, so flipping it again restores the old value before the error text is
			// shown.
			cardInfo.lostFlag = (cardInfo.lostFlag == 0 ? 1 : 0);
			Toast.makeText(this, (String)msg.obj, Toast.LENGTH_SHORT).show();
			break;
		case 603:
			unbindCard();
			break;
		case 604:
			// Sent after a successful unbind, when cardId is already null, so the bind form is
			// shown again.
			showBindView();
			break;
		case 605:
			Toast.makeText(this, "解绑失败:" + (String)msg.obj, Toast.LENGTH_SHORT).show();
            break;
		case 606:
			// Sent after a successful bind, when cardId already holds the new number for the idle
			// layout to display.
			showIdleView();
			break;
		case 607:
			Toast.makeText(this, (String)msg.obj, Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
    }

	@Override
	public void initViews() {
		super.initViews();
		headerRight = (TextView) findViewById(R.id.tv_header_right);
		headerRight.setText("更多");
		container = (LinearLayout) findViewById(R.id.ll_container);
		titleView.setText(R.string.card_title);
		// Order matters: an empty card id wins even if a rent record was passed in, so the rental
		// is shown only for a bound card.
		if (StringUtil.isEmpty(cardInfo.cardId)) {
			showBindView();
		} else if (tradeRecord != null) {
			showBusyView();
			refreshRentInfo();
		} else {
			showIdleView();
		}
	}
	
	 @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bind:
			bindCard();
			break;
		case R.id.btn_lock:
			this.postToast("未实现");
			break;
		case R.id.btn_unbind:
			showUnbindDialog();
			break;
		case R.id.tv_header_right:
			showMoreMenu();
			break;
		default:
			super.onClick(v);
			break;
		}
	}
	 
	private void bindCard() {
		TextView currEdit;
		currEdit = (TextView) findViewById(R.id.et_certid);
		final String certId = currEdit.getText().toString();
		currEdit = (TextView) findViewById(R.id.et_realname);
		final String realName = currEdit.getText().toString();
		currEdit = (TextView) findViewById(R.id.et_cardno);
		final String cardNo = currEdit.getText().toString();
		// Each failed check stops with a toast before any request is made; the card number must be
		// exactly 8 characters long.
		if (StringUtil.isEmpty(realName) || StringUtil.isEmpty(certId) || StringUtil.isEmpty(cardNo)) {
			Toast.makeText(this, "姓名,身份证和卡号都不能为空!", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!StringUtil.isIdCard(certId)) {
			Toast.makeText(this, "身份证格式不对,请重新输入!", Toast.LENGTH_SHORT).show();
			return;
		}
		if (cardNo.length() != 8) {
			Toast.makeText(this, "卡号必须为8位数字!", Toast.LENGTH_SHORT).show();
			return;
		}
		// Both callbacks close the loading dialog, so it stays up for exactly one request.
		final Dialog dialog = LoadingDialog.createLoadingDialog(this, "绑卡...");
		dialog.show();
		WebService.getInstance().bindCard(cardInfo.userId, cardNo, certId, realName, new ResultCallback() {
			@Override
			public void onError(int err, String message) {
				super.onError(err, message);
				dialog.dismiss();
				postMessage(607, err, message);
			}
			
			@Override
			public void onSuccess(Object data) {
				super.onSuccess(data);
				dialog.dismiss();
				// cardId is set before message 606 so that showIdleView reads the new number.
				cardInfo.cardId = cardNo;
				handler.sendEmptyMessage(606);
			}
		});
	}
	
	private void toggleLostState() {
		final Dialog dialog = LoadingDialog.createLoadingDialog(this, "处理中...");
		dialog.show();
		// lostFlag already holds the requested new state here, because showLostDialog flips it
		// before sending message 600.
		WebService.getInstance().reportLostCard(cardInfo.userId, cardInfo.cardId, cardInfo.lostFlag, new ResultCallback() {
			@Override
			public void onError(int err, String message) {
				dialog.dismiss();
				postMessage(602, err, message);
			}
			
			@Override
			public void onSuccess(Object data) {
				dialog.dismiss();
				postToast("操作成功");
			}
		});
	}
	
	private void unbindCard() {
		final Dialog dialog = LoadingDialog.createLoadingDialog(this, "处理中...");
		dialog.show();
		WebService.getInstance().unbindCard(cardInfo.userId, cardInfo.cardId, new ResultCallback() {
			@Override
			public void onError(int err, String message) {
				dialog.dismiss();
				postMessage(605, err, message);
			}
			
			@Override
			public void onSuccess(Object data) {
				dialog.dismiss();
				// Clearing cardId makes a later initViews choose the bind form as well.
				cardInfo.cardId = null;
				handler.sendEmptyMessage(604);
				postToast("操作成功");
			}
		});
	}
	
	 private void showLostDialog() {
		final AlertDialog dialog = LoadingDialog.createLayoutDialog(this, R.layout.dialog_confirm);
		TextView textView = (TextView)dialog.findViewById(R.id.tv_title);
		TextView detailView = (TextView)dialog.findViewById(R.id.tv_detail);
		// Title and detail describe what a tap on OK will do: report the card lost when lostFlag
		// is 0, and cancel the report otherwise.
		textView.setText(cardInfo.lostFlag == 0 ? R.string.card_lost : R.string.card_unlost);
		detailView.setText(cardInfo.lostFlag == 0 ? R.string.card_lost_detail : R.string.card_unlost_detail);
        dialog.show();
		dialog.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The flag is flipped before the request so toggleLostState sends the new state;
				// message 602 undoes this if the request fails.
				if (cardInfo.lostFlag == 0) {
					cardInfo.lostFlag = 1;
				} else {
					cardInfo.lostFlag = 0;
				}
				handler.sendEmptyMessage(600);
			}
		});
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	private SharePopupMenu moreMenu = null;
    private void showMoreMenu() {
    	// The second item's label follows lostFlag, so the items are rebuilt on every open.
    	String lostText = (cardInfo.lostFlag == 0 ? getResources().getString(R.string.card_lost) : getResources().getString(R.string.card_unlost));
    	String[] items = {getResources().getString(R.string.trade_title), lostText};
    	// The popup is created once; later opens only replace its items, which keeps the lost
    	// label current.
    	if (moreMenu == null) {
    		moreMenu = new SharePopupMenu(this, items);
    		moreMenu.setOnItemClickListener(new OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    				moreMenu.dismiss();
    				// Positions match the items array: 0 opens the trade records and 1 opens the
    				// lost confirm dialog.
    				switch (position) {
    				case 0:
    					openTradeRecords();
    					break;
    				case 1:
    					showLostDialog();
    					break;
    				case 2:
    					showUnbindDialog();
    					break;
    				default:
    				}
    			} 
        	});
    	} else {
    		moreMenu.setItems(items);
    	}
    	// Tapping the header while the menu is open closes it instead of showing it again.
    	if (moreMenu.isShowing()) {
    		moreMenu.dismiss();
    	} else {
    		moreMenu.showAsDropDown(headerRight);
    	}
    }
	
	private void openTradeRecords() {
		Intent intent = new Intent(this, CardRecordActivity.class);
		startActivity(intent);
	}
	
	private void showUnbindDialog() {
		final AlertDialog dialog = LoadingDialog.createLayoutDialog(this, R.layout.dialog_confirm);
		TextView textView = (TextView)dialog.findViewById(R.id.tv_title);
		TextView detailView = (TextView)dialog.findViewById(R.id.tv_detail);
		textView.setText(R.string.card_unbind);
		detailView.setText(R.string.card_unbind_detail);
        dialog.show();
		dialog.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				handler.sendEmptyMessage(603);
			}
		});
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	private void showBindView() {
		container.removeAllViews();
		View rootView = LayoutInflater.from(this).inflate(R.layout.layout_cardbind, null);
		container.addView(rootView);
        // The header's more button is hidden while the bind form shows; showIdleView makes it
        // visible again.
        headerRight.setVisibility(View.GONE); 
	}
	
	private void showBusyView() {
		container.removeAllViews();
        View rootView = LayoutInflater.from(this).inflate(R.layout.layout_cardbusy, null);
        container.addView(rootView);
        
        // These views are kept in fields so that updateTimer can refresh them; until this method
        // has run, dayView is null and updateTimer does nothing.
        rentTimeView = (TextView) rootView.findViewById(R.id.tv_rent_time);
        dayView = (TextView) rootView.findViewById(R.id.tv_time_day);
        hourView = (TextView) rootView.findViewById(R.id.tv_time_hour);
        minuteView = (TextView) rootView.findViewById(R.id.tv_time_minute);
        feeView = (TextView) rootView.findViewById(R.id.tv_current_fee);

        tempLockView = (LinearLayout) rootView.findViewById(R.id.ll_temp_lock);
        tempLockView.setVisibility(View.GONE);
	}
	
	private LinearLayout tempLockView;
	private void showIdleView() {
		container.removeAllViews();
		View rootView = LayoutInflater.from(this).inflate(R.layout.layout_cardidle, null);
		container.addView(rootView);
		TextView cardNoView = (TextView) rootView.findViewById(R.id.tv_cardno);
		cardNoView.setText(cardInfo.cardId);
		headerRight.setVisibility(View.VISIBLE);
	}
	
	private void refreshRentInfo() {
        if (this.tradeRecord != null) {
            Date startTime = this.tradeRecord.rentTime;
            Date endTime = new Date();

            // The fee is integer-divided by 100, so a fee of 250 shows as 2.
            rentTimeView.setText(DateUtils.formatDateTime(startTime));
            feeView.setText(Integer.toString(tradeRecord.fee / 100));
            // Elapsed time is measured once against the device clock; after this the count
            // advances only through updateTimer.
            elapsedSeconds = (int)((endTime.getTime() - startTime.getTime()) / 1000);
            startTimer();
        }
	}
	
	// Called once per timer tick: advances the elapsed time and shows it as days, hours and minutes.
	private void updateTimer() {
        // The views exist only after showBusyView, so ticks that arrive before it are ignored.
        if (dayView == null) {
            return;
        }
        elapsedSeconds++;

        int totalSeconds = elapsedSeconds;
        // A rent time later than the device clock gives a negative count, which is shown as zero.
        if (totalSeconds < 0) {
            totalSeconds = 0;
        }

        // Example: 90061 seconds gives 1 day, the remainder 3661 gives 1 hour, and the remainder
        // 61 gives 1 minute, shown as 01, 01, 01; leftover seconds are not shown.
        rentDays = totalSeconds / 86400;
        int leftSeconds = totalSeconds % 86400;
        int hour = leftSeconds / 3600;
        leftSeconds = leftSeconds % 3600;
        int minute = leftSeconds / 60;
        // Days below 100 are zero-padded to two digits.
        if (rentDays < 100) {
            dayView.setText(String.format("%02d", rentDays));
        } else {
            dayView.setText(String.format("%d", rentDays));
        }
        hourView.setText(String.format("%02d", hour));
        minuteView.setText(String.format("%02d", minute));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycard);
		UmApplication session = (UmApplication) getApplication();
		// cardInfo and tradeRecord must be read before initViews, which chooses the layout from
		// them; without a Trade extra, tradeRecord is null and the idle layout is chosen.
		cardInfo = session.getUserEntity();
        tradeRecord = (RentRecord) getIntent().getSerializableExtra("Trade");
		initViews();
	}

}
