/*
 * Checks that WelcomeActivity still starts its next activity with showMain set when the stored
 * token has gone stale on the server because of a second login.
 */
package com.torraren.bicyclexa.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.torraren.bicyclexa.AppTestBase;
import com.torraren.bicyclexa.WelcomeActivity;
import com.torraren.bicyclexa.model.UserInfo;


import org.junit.Test;
import org.robolectric.Robolectric;

public class WebServiceTest extends AppTestBase {

	@Test
	public void staleTokenIsRetriedAfterRefreshSession() {
		String mobile = newMobile();
		UserInfo stored = registerUser(mobile, "abc123");
		call(c -> WebService.getInstance().refreshLogin(stored.userId, stored.token, c));
		// a second login gives the service a new token; the stored one is now stale on the server
		call(c -> WebService.getInstance().loginByPassword(mobile, "abc123", c));
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The next activity is started only after the app's requests complete, so the test polls
		// for it instead of checking once.
		waitUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		assertTrue(shadowOf(welcome).getNextStartedActivity().getBooleanExtra("showMain", false));
	}
}
