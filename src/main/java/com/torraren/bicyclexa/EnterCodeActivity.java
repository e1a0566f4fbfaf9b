/*
 * Collects a fixed-length code through a PasswordInputView and returns it to the caller in the
 * result extra as soon as the last character is entered.
 */
package com.torraren.bicyclexa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.torraren.widget.PasswordInputView;

public class EnterCodeActivity extends BaseActivity {

	private PasswordInputView passwordInput;
	
	@Override
	public void onClick(View view) {
		super.onClick(view);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entercode);

		initViews();

		passwordInput = (PasswordInputView) findViewById(R.id.piv_password);
		passwordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Finishes once the text length equals the view's password length. With a length
				// of 6, the sixth character returns RESULT_OK with the six-character string;
				// shorter input keeps waiting.
				if(passwordInput.getPasswordLength() == s.toString().length()) {
					Intent intent = new Intent();

					Bundle bundle = new Bundle();
					bundle.putString("result", s.toString());
					intent.putExtras(bundle);

					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});

		titleView.setText(R.string.title_activity_entercode);
	}
}
