/*
 * Covers registration. requestSmsCode() types the mobile, opens the captcha popup and keys in the
 * server's captcha on the virtual keypad until the SMS code is sent. PasswordTest reuses it, so it
 * takes any Activity. The tests check the order of the input checks and then a full registration
 * that opens the main screen.
 */
package com.torraren.bicyclexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.torraren.widget.VirtualKeyboardView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppTestBase {

	/** Types the mobile, taps "get code" and keys the captcha shown in the popup; the SMS code is then sent. */
	static void requestSmsCode(Activity screen, String mobile) {
		EditText field = (EditText) screen.findViewById(R.id.et_login_mobile);
		field.setText(mobile);
		// The screen gets a focused view as if the user had just typed the mobile. This is set
		// before the button is clicked.
		shadowOf(screen).setCurrentFocus(field);
		screen.findViewById(R.id.btn_getverifycode).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ImageView image = (ImageView) popup.getContentView().findViewById(R.id.iv_verifyimage);
		// The captcha image loads in the background, so keys are typed only after it is shown.
		waitUntil(() -> image.getDrawable() != null);
		GridView keys = ((VirtualKeyboardView) popup.getContentView().findViewById(R.id.virtualKeyboardView)).getGridView();
		for (char c : server.lastCaptcha().toCharArray()) {
			// Keypad positions 0 to 8 hold digits 1 to 9 and position 10 holds 0. For example,
			// captcha "307" clicks positions 2, 10 and 6. The mapping works only for captchas made
			// of digits.
			keys.performItemClick(null, c == '0' ? 10 : c - '1', 0);
		}
		// The popup closes once the typed captcha is accepted, and the SMS toast follows.
		waitUntil(() -> !popup.isShowing());
		assertEquals("短信验证码已发送", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Fills the three fields, clicks next and returns the newest toast, which comes from the first
	 * check that failed.
	 */
	private static String submit(YKTRegisterActivity register, String mobile, String code, String password) {
		((EditText) register.findViewById(R.id.et_login_mobile)).setText(mobile);
		((EditText) register.findViewById(R.id.et_login_code)).setText(code);
		((EditText) register.findViewById(R.id.et_login_password)).setText(password);
		register.findViewById(R.id.btn_next).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void registerChecksToast() {
		Intent prefilled = new Intent(RuntimeEnvironment.getApplication(), YKTRegisterActivity.class).putExtra("mobile", "13900001111");
		// A mobile passed in the "mobile" extra is prefilled, which leaves the get-code button
		// enabled from the start.
		assertTrue(Robolectric.buildActivity(YKTRegisterActivity.class, prefilled).setup().get().findViewById(R.id.btn_getverifycode).isEnabled());
		YKTRegisterActivity register = Robolectric.buildActivity(YKTRegisterActivity.class).setup().get();
		assertEquals("手机号码不能为空!", submit(register, "", "123456", "abc123"));
		assertEquals("验证码不能为空!", submit(register, "13900001111", "", "abc123"));
		assertEquals("密码不能为空!", submit(register, "13900001111", "123456", ""));
		assertEquals("密码仅允许字母和数字组合!", submit(register, "13900001111", "123456", "abc 123"));
		// All fields are valid here but the service-terms box is unchecked. The terms check
		// therefore runs after the field checks.
		assertEquals("请阅读并勾选服务协议!", submit(register, "13900001111", "123456", "abc123"));
		((EditText) register.findViewById(R.id.et_login_mobile)).setText("");
		register.findViewById(R.id.btn_getverifycode).performClick();
		assertEquals("手机号码不能为空!", ShadowToast.getTextOfLatestToast());
		((EditText) register.findViewById(R.id.et_login_mobile)).setText("1390000111");
		register.findViewById(R.id.btn_getverifycode).performClick();
		assertEquals("手机号码输入有误!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registerWithCaptchaAndSmsCodeOpensMainScreen() {
		String mobile = newMobile();
		YKTRegisterActivity register = Robolectric.buildActivity(YKTRegisterActivity.class).setup().get();
		requestSmsCode(register, mobile);
		((CheckBox) register.findViewById(R.id.cb_serviceitem)).setChecked(true);
		// server.lastSmsCode gives the code the server sent to this mobile. The terms box must be
		// ticked first or submit stops at the terms toast.
		submit(register, mobile, server.lastSmsCode(mobile), "abc123");
		waitUntil(() -> shadowOf(register).peekNextStartedActivity() != null);
		Intent next = shadowOf(register).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("showMain", false));
		// Registration also stores the user in the application, whose entity now carries the new
		// mobile.
		assertEquals(mobile, ((UmApplication) RuntimeEnvironment.getApplication()).getUserEntity().mobile);
	}
}
