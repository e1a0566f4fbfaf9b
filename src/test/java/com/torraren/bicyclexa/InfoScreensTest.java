/*
 * Tests the static information screens: a guide button leads to its detail text, and the terms
 * screens show their titles and content. The title helper reads the shared header TextView that
 * every screen here uses. The service terms are checked both by the asset URL the WebView loaded
 * and by reading that asset, because the shadow WebView does not render. The recharge terms are a
 * 13-row list whose rows are all built once.
 */
package com.torraren.bicyclexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InfoScreensTest extends AppTestBase {

	private static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.tv_header_title)).getText().toString();
	}

	@Test
	public void guideButtonOpensItsDetail() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		guide.findViewById(R.id.btn_guide3).performClick();
		// The detail screen is built from the intent the guide started, so the guide's extras
		// decide which title and text it shows.
		Intent next = shadowOf(guide).getNextStartedActivity();
		assertEquals(GuideDetailActivity.class.getName(), next.getComponent().getClassName());
		GuideDetailActivity detail = Robolectric.buildActivity(GuideDetailActivity.class, next).setup().get();
		assertEquals(guide.getString(R.string.string_guide3), title(detail));
		assertEquals(guide.getString(R.string.string_guide3_detail),
				((TextView) detail.findViewById(R.id.tv_guidedetail)).getText().toString());
	}

	@Test
	public void termsScreensShowTheirTexts() throws Exception {
		TermServiceActivity service = Robolectric.buildActivity(TermServiceActivity.class).setup().get();
		assertEquals("服务条款", title(service));
		assertEquals("file:///android_asset/register.htm", shadowOf((WebView) service.findViewById(R.id.wv_term)).getLastLoadedUrl());
		// The shadow WebView does not render, so the asset is opened directly to confirm it holds
		// the title text.
		try (InputStream page = service.getAssets().open("register.htm")) {
			assertTrue(new String(page.readAllBytes(), "UTF-8").contains("服务条款"));
		}
		assertEquals("隐私政策", title(Robolectric.buildActivity(TermPrivacyActivity.class).setup().get()));
		TermRechargeActivity recharge = Robolectric.buildActivity(TermRechargeActivity.class).setup().get();
		assertEquals("充值协议", title(recharge));
		ListView list = (ListView) recharge.findViewById(R.id.lv_term);
		ListAdapter terms = list.getAdapter();
		assertEquals(13, terms.getCount());
		// Builds every row with no recycled view, so a row whose getView throws fails the test
		// even though only row 2 is checked.
		for (int i = 0; i < terms.getCount(); i++) {
			terms.getView(i, null, list);
		}
		// Index 2 is the third entry of the adapter.
		TextView detail = (TextView) terms.getView(2, null, list).findViewById(R.id.tv_term_detail);
		assertEquals("账户余额：您的用户账户中显示的金额，包括充值本金。", detail.getText().toString());
	}
}
