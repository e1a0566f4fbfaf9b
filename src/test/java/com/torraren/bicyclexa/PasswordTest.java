/*
 * Tests the change-password screen. The first test checks the order of its input checks through
 * the toast shown after each submit. The second test starts the screen from the login page,
 * changes the password with a real SMS code and hands the mobile back to login. It then checks
 * that login with the new password succeeds. Both tests share submit(), which returns the latest
 * toast text.
 */
package com.torraren.bicyclexa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PasswordTest extends AppTestBase {

	/**
	 * The password argument goes into et_login_password_confirm and the confirm argument into
	 * et_login_password. The result is the text of the newest toast, which is whatever the last
	 * check raised.
	 */
	private static String submit(YKTPasswordActivity screen, String mobile, String code, String password, String confirm) {
		((EditText) screen.findViewById(R.id.et_login_mobile)).setText(mobile);
		((EditText) screen.findViewById(R.id.et_login_code)).setText(code);
		((EditText) screen.findViewById(R.id.et_login_password_confirm)).setText(password);
		((EditText) screen.findViewById(R.id.et_login_password)).setText(confirm);
		screen.findViewById(R.id.btn_next).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Each call leaves one field wrong so that the earlier checks pass. The expected toasts follow
	 * the order of the checks: mobile, code, password, letters and digits only, then the two
	 * entries matching.
	 */
	@Test
	public void changePasswordChecksToast() {
		YKTPasswordActivity screen = Robolectric.buildActivity(YKTPasswordActivity.class).setup().get();
		assertEquals("手机号码不能为空!", submit(screen, "", "123456", "abc123", "abc123"));
		assertEquals("验证码不能为空!", submit(screen, "13900001111", "", "abc123", "abc123"));
		// Because of how submit maps its arguments, the empty confirm value ends up in
		// et_login_password and triggers the empty-password check.
		assertEquals("密码不能为空!", submit(screen, "13900001111", "123456", "abc123", ""));
		assertEquals("密码仅允许字母和数字组合!", submit(screen, "13900001111", "123456", "abc-123", "abc-123"));
		assertEquals("两次密码不相同!", submit(screen, "13900001111", "123456", "abc123", "abc124"));
	}

	@Test
	public void changedPasswordReturnsMobileToLoginAndLogsIn() {
		String mobile = newMobile();
		registerUser(mobile, "abc123");
		YKTLoginActivity login = Robolectric.buildActivity(YKTLoginActivity.class).setup().get();
		EditText loginMobile = (EditText) login.findViewById(R.id.et_login_mobile);
		// The mobile field is cleared first, so the later assertion proves the mobile came back
		// through the activity result.
		loginMobile.setText("");
		login.findViewById(R.id.btn_chgpassword).performClick();
		Intent started = shadowOf(login).getNextStartedActivity();
		YKTPasswordActivity screen = Robolectric.buildActivity(YKTPasswordActivity.class, started).setup().get();
		RegisterTest.requestSmsCode(screen, mobile);
		submit(screen, mobile, server.lastSmsCode(mobile), "xyz789", "xyz789");
		// The screen finishes only after the server accepts the change, which happens on another
		// thread.
		waitUntil(screen::isFinishing);
		// Robolectric does not pass results between activities on its own, so the password
		// screen's result code and intent are handed to login by hand.
		shadowOf(login).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals(mobile, loginMobile.getText().toString());
		LoginTest.submit(login, mobile, "xyz789");
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
