/*
 * Walks a signed-in user through the identity-check and deposit stages of a four-stage signup bar,
 * swapping inflated layouts in and out of one container. Every server call goes through WebService
 * with a ResultCallback. Each call shows a loading dialog and reports back by posting a numbered
 * message, which dispatchMessage turns into the next screen, a toast or a return to MainActivity.
 * The shared userInfo object is updated in those callbacks and written back to the application in
 * finishToMain. The deposit path runs queryDepositByYkt, then ThirdDepositActivity under request
 * code 11, then payDeposit from onActivityResult.
 */
package com.torraren.bicyclexa;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torraren.bicyclexa.model.PayOrder;
import com.torraren.bicyclexa.model.UserInfo;
import com.torraren.bicyclexa.service.WebService;
import com.torraren.widget.LoadingDialog;
import com.torraren.widget.StepView;

import app.update.DebouncedClickListener;
import app.update.AppLogger;
import app.update.StringUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Relies on PayActivity for handler, postMessage, postToast, handleForcedLogout, titleView, the
 * order field and onConfirmPay. dispatchMessage here claims only the codes this class posts and
 * passes every other code to the parent.
 */
public class CertificationActivity extends PayActivity {

	/**
	 * Step header and the view whose content is replaced at each stage. Both are looked up during
	 * initViews and must be set before any show*Layout method runs.
	 */
	private RelativeLayout stepLayout;
	private LinearLayout container;
	private StepView stepView;

	/**
	 * Inputs of the certification layout, looked up again each time showCertificationLayout
	 * inflates it. They still point at the removed views after another layout replaces it.
	 */
	private EditText certIdInput;
	private EditText realNameInput;
	private EditText icCardInput;
	private EditText phoneInput;
	private CheckBox serviceItemCheck;

	/**
	 * True when the activity was started with the BackToMain extra. It decides whether the back
	 * button leaves through finishToMain or a plain finish.
	 */
	private boolean fromMain;

	/**
	 * Taken from the application in onCreate. Callbacks change its fields and finishToMain stores
	 * it back.
	 */
	UserInfo userInfo;
	/**
	 * Stays null until showCertificationLayout runs, which is why the code-4 branch of
	 * dispatchMessage checks it.
	 */
	private Button nextButton = null;

	/**
	 * Reads the three fields by id from whatever layout currently fills the container and
	 * validates them, then asks the server to bind the card. Success records cardNo on userInfo
	 * and posts 606; failure posts 607 with the server message.
	 */
	private void bindCard() {
		TextView certIdView = (TextView) findViewById(R.id.et_certid);
		TextView realNameView = (TextView) findViewById(R.id.et_realname);
		TextView cardIdView = (TextView) findViewById(R.id.et_cardno);

		final String realName = realNameView.getText().toString();
		final String certId = certIdView.getText().toString();
		final String cardNo = cardIdView.getText().toString();

		// The checks run in order and stop at the first failure, each with its own toast. For
		// example, an empty card number with a valid name and ID stops here and never reaches the
		// length check.
		if (StringUtil.isEmpty(realName) || StringUtil.isEmpty(certId)
				|| StringUtil.isEmpty(cardNo)) {
			Toast.makeText(this, "姓名,身份证和卡号都不能为空!", Toast.LENGTH_SHORT).show();
			return;
		}

		if (!StringUtil.isIdCard(certId)) {
			Toast.makeText(this, "身份证格式不对,请重新输入!", Toast.LENGTH_SHORT).show();
			return;
		}

		// Only the length is compared here: a 7-character entry such as 1234567 is rejected.
		if(cardNo.length() != 8) {
			Toast.makeText(this, "卡号必须为8位数字!", Toast.LENGTH_SHORT).show();
			return;
		}

		// The dialog is dismissed in both callbacks; nothing else closes it.
		final Dialog dialog = LoadingDialog.createLoadingDialog(this, "绑卡...");
		dialog.show();
		WebService.getInstance().bindCard(userInfo.userId, cardNo, certId,
				realName, new WebService.ResultCallback() {
					@Override
					public void onError(int errorCode, String errorMsg) {
						super.onError(errorCode, errorMsg);

						dialog.dismiss();
						postMessage(607, errorCode, errorMsg);
					}

					@Override
					public void onSuccess(Object result) {
						super.onSuccess(result);
						dialog.dismiss();

						userInfo.cardId = cardNo;
						handler.sendEmptyMessage(606);
					}
				});
	}

	/**
	 * Validates the certification form and submits it. Success sets isCertificated to 1 and posts
	 * 5; dispatchMessage then shows the deposit stage or returns to main, depending on
	 * depositStatus. Failure posts 4 with the error code in arg1.
	 */
	private void certify() {
		final String realName = realNameInput.getText().toString();
		final String certId = certIdInput.getText().toString();
		final String icCardNo = icCardInput.getText().toString();
		final String phone = phoneInput.getText().toString();

		if (StringUtil.isEmpty(realName) || StringUtil.isEmpty(certId)) {
			Toast.makeText(this, "姓名和身份证都不能为空!", Toast.LENGTH_SHORT).show();
			return;
		}

		if (!StringUtil.isIdCard(certId)) {
			Toast.makeText(this, "身份证格式不对,请重新输入!", Toast.LENGTH_SHORT).show();
			return;
		}

		// The IC card number is optional: an empty value skips this check, otherwise it must be
		// exactly 8 characters long.
		if (!StringUtil.isEmpty(icCardNo)) {
			if (icCardNo.length() != 8) {
				Toast.makeText(this, "IC卡号必须是8位数字!", Toast.LENGTH_SHORT).show();
				return;
			}
		}

		if (StringUtil.isEmpty(phone)) {
			Toast.makeText(this, "手机号不能为空!", Toast.LENGTH_SHORT).show();
			return;
		}

		final Dialog dialog = LoadingDialog.createLoadingDialog(this, "实名认证中...");
		dialog.show();
		// The ID number is upper-cased before sending, so input ending in x is sent ending in X.
		WebService.getInstance().certificate(userInfo.userId,
				certId.toUpperCase(), realName, icCardNo, phone,
				new WebService.ResultCallback() {
					@Override
					public void onError(int errorCode, String errorMsg) {
						super.onError(errorCode, errorMsg);
						dialog.dismiss();
						postMessage(4, errorCode, errorMsg);
					}

					@Override
					public void onSuccess(Object result) {
						super.onSuccess(result);
						dialog.dismiss();
						userInfo.isCertificated = 1;

						handler.sendEmptyMessage(5);
					}
				});
	}

	/**
	 * Creates an order for the fixed amount 30000. On success it assigns the inherited order field
	 * before onConfirmPay is called. Failure posts 6, which falls through to the parent's
	 * dispatchMessage.
	 */
	private void recharge() {
		WebService.getInstance().createOrder(userInfo.userId, 0,
				30000, new WebService.ResultCallback() {
					@Override
					public void onError(int errorCode, String errorMsg) {
						super.onError(errorCode, errorMsg);
						postMessage(6, errorCode, errorMsg);
					}

					@Override
					public void onSuccess(Object result) {
						super.onSuccess(result);
						order = (PayOrder) result;
						onConfirmPay();
					}
				});
	}

	/**
	 * Called from onActivityResult after the third-party deposit page returns. On success it sets
	 * userInfo.status to 30000 and depositStatus to 2 locally, then posts 608 to return to main;
	 * failure posts 609.
	 */
	private void payDeposit() {
		final Dialog dialog = LoadingDialog.createLoadingDialog(this, "缴押金...");
		dialog.show();
		WebService.getInstance().recharge(userInfo.userId,
				30000, new WebService.ResultCallback() {
					@Override
					public void onError(int errorCode, String errorMsg) {
						super.onError(errorCode, errorMsg);

						dialog.dismiss();
						postMessage(609, errorCode, errorMsg);
					}

					@Override
					public void onSuccess(Object result) {
						super.onSuccess(result);

						dialog.dismiss();
						userInfo.status = 30000;
						userInfo.depositStatus = 2;
						handler.sendEmptyMessage(608);
					}
				});
	}

	/**
	 * Fetches deposit order data for the current user. The result travels as msg.obj of message
	 * 702, where dispatchMessage casts it to JSONObject. Errors are logged and sent as 703
	 * carrying only the message text.
	 */
	private void queryDepositByYkt() {
		final Dialog dialog = LoadingDialog.createLoadingDialog(this, "获取中...");
		dialog.show();
		// Reads the user from the application here, shadowing the userInfo field inside this
		// method.
		UserInfo userInfo = ((UmApplication) getApplication()).getUserEntity();
		WebService.getInstance().queryDeposit(userInfo.userId,
				new WebService.ResultCallback() {
					@Override
					public void onError(int errorCode, String errorMsg) {
						super.onError(errorCode, errorMsg);
						dialog.dismiss();
						AppLogger.info("depositByYKT failed " + errorCode);
						handler.obtainMessage(703, errorMsg).sendToTarget();
					}

					@Override
					public void onSuccess(Object result) {
						dialog.dismiss();
						handler.obtainMessage(702, result).sendToTarget();
					}
				});
	}

	/**
	 * Fills the StepView with the four signup stage labels and one colour for both steps and text.
	 * The active step is set later by the show*Layout methods: 1 for certification, 2 for deposit.
	 */
	private void setupSteps() {
		stepLayout = (RelativeLayout) findViewById(R.id.ll_step);

		stepView = (StepView) findViewById(R.id.step_view0);
		List<String> mLabels = new ArrayList<>();
		mLabels.add("注册");
		mLabels.add("实名认证");
		mLabels.add("押金/IC卡");
		mLabels.add("扫码租车");

		StepView control = stepView;
		int color = getResources().getColor(R.color.color_cff0e5);
		control.setLabels(mLabels);
		control.setSteps(color);
		control.setTextColor(color);
	}

	/**
	 * Replaces the container content with the card-binding form whose fields bindCard reads; the
	 * step header is left as it was.
	 */
	private void showBindCardLayout() {
		container.removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.layout_cardbind, null);
		container.addView(layout);
	}

	/**
	 * Moves the header to step index 2 and shows the deposit choice. Its btn_deposit, if present,
	 * gets a debounced listener that opens the second deposit screen.
	 */
	private void showDepositLayout() {
		stepLayout.setBackgroundResource(R.drawable.step3_top_bg);
		stepView.setStep(2);

		container.removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.layout_depositcard, null);
		container.addView(layout);

		Button button = (Button) findViewById(R.id.btn_deposit);
		// The button is searched in the whole window after inflation and may be absent from the
		// layout, hence the null check.
		if (button != null)
			button.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onSingleClick(View v) {
					showDepositYktLayout();
				}
			});
	}

	/**
	 * Swaps in the layout_depositykt screen and writes fixed text into its tv_deposit label.
	 * tv_deposit must exist in that layout, or setText throws NullPointerException.
	 */
	private void showDepositYktLayout() {
		container.removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.layout_depositykt, null);
		container.addView(layout);

		TextView textView = (TextView) findViewById(R.id.tv_deposit);
		textView.setText("￥300");
	}

	/**
	 * Routes the codes posted by this class's callbacks. Anything not listed, such as 6 from
	 * recharge or 7 from finishWithSuccess, goes to the parent.
	 */
	@Override
	protected void dispatchMessage(Message msg) {
		switch (msg.what) {
		// Certification failed: handleForcedLogout gets the error code first. Code 1007 also
		// disables the next button until the terms checkbox is toggled again, since its listener
		// sets the enabled state.
		case 4:
			handleForcedLogout(msg.arg1, (String) msg.obj);
			if (msg.arg1 == 1007 && nextButton != null)
				nextButton.setEnabled(false);
			break;
		case 702: {
			// open the deposit payment page with the returned order data
			JSONObject json = (JSONObject) msg.obj;
			// The JSON is URL-encoded into the data query parameter. Request code 11 is what
			// onActivityResult matches to continue with payDeposit.
			final String url = "https://wxapp.cardpay.example/payplant/baseinfo/wxdptpayinfo_loadPage.do?data="
					+ URLEncoder.encode(json.toString());

			Intent startIntent = new Intent(this, ThirdDepositActivity.class);
			startIntent.setData(Uri.parse(url));
			startActivityForResult(startIntent, 11);
		}
			break;
		case 703: {
			postToast((String) msg.obj);
		}
			break;
		// Certification succeeded: a depositStatus of 0 moves on to the deposit stage; any other
		// value goes straight back to main.
		case 5:
			if (userInfo.depositStatus == 0)
				showDepositLayout();
			else
				finishToMain();
			break;
		// Deposit paid or card bound: both end the signup flow.
		case 608:
		case 606:
			finishToMain();
			break;
		case 607:
		case 609:
			Toast.makeText(this, (String) msg.obj, Toast.LENGTH_SHORT).show();
			break;
			
		default:
			super.dispatchMessage(msg);
			break;
		}
	}

	/**
	 * Finishes first, then stores userInfo in the application so the fields changed by the
	 * callbacks are saved before MainActivity starts. MainActivity is started with showMain true
	 * and showWelcome false.
	 */
	private void finishToMain() {
		finish();

		((UmApplication) getApplication()).setUserEntity(userInfo, false);

		Intent i = new Intent(this, MainActivity.class);
		i.putExtra("showMain", true);
		i.putExtra("showWelcome", false);
		startActivity(i);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Any result for request 11 triggers payDeposit, whatever resultCode is.
		if (requestCode == 11) {
			payDeposit();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Posts 7, which dispatchMessage here leaves to the parent.
	 */
	@Override
	protected void finishWithSuccess() {
		handler.sendEmptyMessage(7);
	}

	/**
	 * Left empty, so the parent's closePage body never runs for this activity.
	 */
	@Override
	protected void closePage() {
	}

	/**
	 * Inflates the certification form, sets step 1, binds the input fields again and prefills the
	 * phone from userInfo.mobile. The next button's enabled state follows the terms checkbox,
	 * which onClick also flips when tv_serviceitem is tapped.
	 */
	public void showCertificationLayout() {
		stepLayout.setBackgroundResource(R.drawable.step2_top_bg);
		stepView.setStep(1);

		container.removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.layout_certification, null);
		container.addView(layout);

		certIdInput = (EditText) findViewById(R.id.et_certid);
		realNameInput = (EditText) findViewById(R.id.et_realname);
		icCardInput = (EditText) findViewById(R.id.et_iccard);
		phoneInput = (EditText) findViewById(R.id.et_phone);
		phoneInput.setText(userInfo.mobile);
		nextButton = (Button) findViewById(R.id.btn_cert_next);

		serviceItemCheck = (CheckBox) findViewById(R.id.cb_serviceitem);
		serviceItemCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						nextButton.setEnabled(isChecked);
					}
				});
	}

	/**
	 * Sets up the step bar and finds the container. onCreate calls this before any layout is
	 * shown, because every show*Layout method uses container, stepLayout and stepView.
	 */
	@Override
	public void initViews() {
		super.initViews();
		titleView.setText("");

		setupSteps();

		container = (LinearLayout) findViewById(R.id.ll_container);
	}

	/**
	 * Always shows the certification form first, so its fields and nextButton are bound. It then
	 * jumps to the deposit stage when userInfo.isCertificated is already 1.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_certification);

		fromMain = getIntent().getBooleanExtra("BackToMain", false);

		userInfo = ((UmApplication) getApplication()).getUserEntity();

		initViews();

		showCertificationLayout();
		if(userInfo.isCertificated == 1)
			showDepositLayout();
	}

	/**
	 * btn_deposit does nothing here because showDepositLayout gives it its own debounced listener.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_bind:
			bindCard();
			break;
		case R.id.btn_paydeposit:
			queryDepositByYkt();
			break;
		case R.id.btn_deposit:
			break;
		case R.id.btn_cert_next:
			certify();
			break;
		case R.id.btn_recharge:
			recharge();
			break;
		case R.id.tv_serviceitem:
			serviceItemCheck.setChecked(!serviceItemCheck.isChecked());
			break;
		case R.id.btn_bindcard:
			showBindCardLayout();
			break;
		// Reports RESULT_OK even when leaving early. It then either opens MainActivity through
		// finishToMain (BackToMain set) or simply returns to the caller.
		case R.id.btn_back:
			setResult(RESULT_OK);

			if (fromMain)
				finishToMain();
			else
				finish();
			break;
		default:
			super.onClick(view);
		}
	}
}
