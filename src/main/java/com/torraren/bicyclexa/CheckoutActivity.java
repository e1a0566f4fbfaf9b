/*
 * Shows the inherited order amount and then sets up the inherited payment options; onCreate sets
 * the layout before initViews so the views can be found.
 */
package com.torraren.bicyclexa;

import android.os.Bundle;
import android.widget.TextView;

import app.update.StringUtil;

public class CheckoutActivity extends PayActivity {
	private TextView amountView;

	@Override
	public void initViews() {
		super.initViews();

		if (order != null) {
			amountView = (TextView) findViewById(R.id.tv_checkout_orderamount);
			String amount;

			// Amounts are in hundredths: 12345 is shown as formatTwoDecimals(123.45) plus 元, while
			// 30000 divides evenly and is shown as 300元.
			if((order.amount % 100) != 0)
				amount = StringUtil.formatTwoDecimals(0.01d * order.amount) + "元";
			else
				amount = (order.amount / 100) + "元";

			amountView.setText(amount);
		}

		initPayOptions();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkout);

		initViews();
		titleView.setText(R.string.deposit_title);
	}
}
