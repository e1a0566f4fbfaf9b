/*
 * Checks the third-party login page's script callback. loginBack() finds the object the page
 * exposes to its script and invokes xayktLoginBack with a JSON result, as the page would. Only
 * status 0 opens the main screen; any other status shows info as a toast.
 */
package com.torraren.bicyclexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ThirdLoginTest extends AppTestBase {

	/**
	 * The method is looked up by name on the object's runtime class. setAccessible lets the call
	 * through even if that class is not public.
	 */
	private static void loginBack(ThirdLoginActivity page, String json) throws Exception {
		Object bridge = shadowOf((WebView) page.findViewById(R.id.webview)).getJavascriptInterface("");
		Method callback = bridge.getClass().getMethod("xayktLoginBack", String.class);
		callback.setAccessible(true);
		callback.invoke(bridge, json);
	}

	@Test
	public void loginCallbackOpensMainScreenOnlyForStatusZero() throws Exception {
		ThirdLoginActivity page = Robolectric.buildActivity(ThirdLoginActivity.class).setup().get();
		loginBack(page, "{\"status\":1,\"info\":\"账号或密码错误\"}");
		assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
		// A failed login starts no activity, so the queue of started intents stays empty.
		assertNull(shadowOf(page).getNextStartedActivity());
		loginBack(page, "{\"status\":0,\"info\":\"登录成功\"}");
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("showMain", false));
		ThirdLoginActivity other = Robolectric.buildActivity(ThirdLoginActivity.class).setup().get();
		other.findViewById(R.id.btn_back).performClick(); // the shared header's back button
		assertTrue(other.isFinishing());
	}
}
