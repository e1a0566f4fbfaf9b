/*
 * Tests the login screen. The submit helper fills mobile and password, clicks next and returns the
 * newest toast without draining the looper, so the empty-field and character checks must toast
 * synchronously. The server's wrong-password reply arrives later and is polled for. A successful
 * login must open the main screen and store a user entity whose token differs from the one
 * returned at registration.
 */
package com.torraren.bicyclexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.torraren.bicyclexa.model.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

	static String submit(YKTLoginActivity login, String mobile, String password) {
		((EditText) login.findViewById(R.id.et_login_mobile)).setText(mobile);
		((EditText) login.findViewById(R.id.et_login_password)).setText(password);
		login.findViewById(R.id.btn_next).performClick();
		// This can be an older toast when the click shows none synchronously.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void loginChecksToastAndWrongPasswordShowsServerText() {
		String mobile = newMobile();
		registerUser(mobile, "abc123");
		YKTLoginActivity login = Robolectric.buildActivity(YKTLoginActivity.class).setup().get();
		assertEquals("手机号码不能为空!", submit(login, "", "abc123"));
		assertEquals("密码不能为空!", submit(login, mobile, ""));
		// An underscore is enough to fail the letters-and-digits rule.
		assertEquals("密码仅允许字母和数字组合!", submit(login, mobile, "abc_123"));
		// The password differs from the registered one only in its last character, so only the
		// server can reject it.
		submit(login, mobile, "abc124");
		waitUntil(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A rejected login must not start any screen.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void passwordLoginOpensMainScreen() {
		String mobile = newMobile();
		UserInfo registered = registerUser(mobile, "abc123");
		YKTLoginActivity login = Robolectric.buildActivity(YKTLoginActivity.class).setup().get();
		submit(login, mobile, "abc123");
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("showMain", false));
		// The application's stored token must differ from the registration token, so the login
		// stored a new token.
		assertNotEquals(registered.token, ((UmApplication) RuntimeEnvironment.getApplication()).getUserEntity().token);
	}
}
