package com.torraren.bicyclexa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void launches() {
		Robolectric.buildActivity(PolicyActivity.class).setup();
		assertNotNull(ShadowDialog.getLatestDialog());
	}
}
