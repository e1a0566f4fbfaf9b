/*
 * Opens the profile sub-screens from their buttons and shows the logged-in user's mobile number.
 */
package com.torraren.bicyclexa;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The main menu: the user's mobile and the screens nothing else opens.
 */
public class ProfileActivity extends BaseActivity {

	@Override
	public void onClick(View view) {
		// Stays null for any view not listed, so only the listed ids start an activity.
		Class<?> target = null;
		switch (view.getId()) {
		case R.id.btn_profile_balance:
			target = BalanceActivity.class;
			break;
		case R.id.btn_profile_trade:
			target = TradeRecordActivity.class;
			break;
		case R.id.btn_profile_card:
			target = CardActivity.class;
			break;
		case R.id.btn_profile_guide:
			target = GuideActivity.class;
			break;
		case R.id.btn_profile_about:
			target = AboutActivity.class;
			break;
		case R.id.btn_profile_rentcode:
			target = RequestTradeActivity.class;
			break;
		case R.id.btn_profile_recharge_terms:
			target = TermRechargeActivity.class;
			break;
		case R.id.btn_profile_third_login:
			target = ThirdLoginActivity.class;
			break;
		default:
			// Unlisted views are handed to BaseActivity's onClick instead.
			super.onClick(view);
		}

		if (target != null) {
			startActivity(new Intent(this, target));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		// The mobile is read from getUserEntity() without a null check, so a user must be logged
		// in.
		initViews();

		titleView.setText("个人中心");
		((TextView) findViewById(R.id.tv_profile_mobile)).setText(((UmApplication)getApplication()).getUserEntity().mobile);
	}
}
