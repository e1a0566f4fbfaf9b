package com.torraren.bicyclexa.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.torraren.bicyclexa.AppTestBase;
import com.torraren.bicyclexa.WelcomeActivity;
import com.torraren.bicyclexa.model.UserInfo;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebServiceTest extends AppTestBase {

	@Test
	public void staleTokenIsRetriedAfterRefreshSession() {
		String mobile = newMobile();
		UserInfo stored = registerUser(mobile, "abc123");
		AtomicReference<Object> result = new AtomicReference<Object>();
		WebService.getInstance().refreshLogin(stored.userId, stored.token, callback(result));
		waitUntil(() -> result.get() != null);
		result.set(null);
		// a second login gives the service a new token; the stored one is now stale on the server
		WebService.getInstance().loginByPassword(mobile, "abc123", callback(result));
		waitUntil(() -> result.get() != null);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		waitUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		assertTrue(shadowOf(welcome).getNextStartedActivity().getBooleanExtra("showMain", false));
	}
}
