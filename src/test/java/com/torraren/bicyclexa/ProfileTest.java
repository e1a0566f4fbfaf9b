/*
 * Opens the profile screen from the main map screen's menu button and checks that it shows the
 * user's mobile. It then taps every profile entry in a fixed order and collects the activity each
 * one launches, comparing the list against the expected screens.
 */
package com.torraren.bicyclexa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ProfileTest extends AppTestBase {

	/**
	 * The showMain extra, together with waiting for bmapView, makes sure the map screen is built
	 * before the menu button is tapped.
	 */
	@Test
	public void mainMenuOpensProfileAndEachEntryItsScreen() {
		String mobile = newMobile();
		registerUser(mobile, "abc123");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("showMain", true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		waitUntil(() -> main.findViewById(R.id.bmapView) != null);
		main.findViewById(R.id.btn_main_menu).performClick();

		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals(mobile, ((TextView) profile.findViewById(R.id.tv_profile_mobile)).getText().toString());
		List<String> opened = new ArrayList<String>();
		for (int id : new int[] { R.id.btn_profile_balance, R.id.btn_profile_trade, R.id.btn_profile_card, R.id.btn_profile_guide, R.id.btn_profile_about,
				R.id.btn_profile_rentcode, R.id.btn_profile_recharge_terms, R.id.btn_profile_third_login }) {
			// getNextStartedActivity removes the intent it returns. Each loop pass therefore sees
			// only the screen its own button started.
			profile.findViewById(id).performClick();
			opened.add(shadowOf(profile).getNextStartedActivity().getComponent().getShortClassName());
		}
		// The short class names begin with a dot because the activities are in the app's own
		// package.
		assertEquals(Arrays.asList(".BalanceActivity", ".TradeRecordActivity", ".CardActivity", ".GuideActivity", ".AboutActivity",
				".RequestTradeActivity", ".TermRechargeActivity", ".ThirdLoginActivity"), opened);
	}
}
