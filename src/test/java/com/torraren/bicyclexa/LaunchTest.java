/*
 * Tests the launch path: policy screen, then welcome, then main or login. With a stored user,
 * welcome starts MainActivity with showMain set, and the map fills with station markers from the
 * test server. Without one, the main screen sends the user on to login. The policy dialog's agree
 * button does nothing until its WebView has been scrolled; once the user agrees, later launches
 * show no new dialog and go straight to welcome.
 */
package com.torraren.bicyclexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LaunchTest extends AppTestBase {

	@Test
	public void storedUserReachesMainScreenWithStations() {
		registerUser(newMobile(), "abc123");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// With a stored user the welcome screen starts the next screen asynchronously, so it is
		// polled for.
		waitUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("showMain", false));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		waitUntil(() -> main.findViewById(R.id.bmapView) != null);
		BaiduMap map = ((MapView) main.findViewById(R.id.bmapView)).getMap();
		// More than one marker is required before the count is printed.
		waitUntil(() -> map.getMarkers().size() > 1);
		System.out.println("markers " + map.getMarkers().size());
	}

	@Test
	public void firstUseAgreesAfterReadingPolicyThenLaterStartsSkipIt() {
		PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View agree = dialog.findViewById(R.id.policy_dialog_agree);
		agree.performClick();
		// This first agree click comes before any scroll, so nothing may be started yet.
		assertNull(shadowOf(policy).getNextStartedActivity());
		dialog.findViewById(R.id.webview).scrollTo(0, 100);
		// The scroll's callbacks are posted, so the looper is drained before agree is clicked
		// again.
		shadowOf(Looper.getMainLooper()).idle();
		agree.performClick();
		assertFalse(dialog.isShowing());
		assertEquals(WelcomeActivity.class.getName(), shadowOf(policy).getNextStartedActivity().getComponent().getClassName());
		PolicyActivity later = Robolectric.buildActivity(PolicyActivity.class).setup().get();
		// The latest dialog is still the earlier one, so this later launch showed no new dialog.
		assertEquals(dialog, ShadowDialog.getLatestDialog());
		assertEquals(WelcomeActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutStoredUserMainScreenSendsToLogin() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Without a stored user the start is checked at once, with no polling.
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals(YKTLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
