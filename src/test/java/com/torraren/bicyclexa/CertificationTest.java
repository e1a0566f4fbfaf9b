/*
 * Robolectric tests for the real-name certification and card-binding screens. They fill fields,
 * click, and read the latest toast or started activity, and the shared submit helper does all
 * three for every form. Each validation assertion leaves exactly one field bad, so the toast shows
 * which rule fired. The deposit flow delivers the same payment result twice: once while the
 * server's order is unpaid, and again after it is marked paid. Only the second delivery finishes
 * the screen and opens the main screen.
 */
package com.torraren.bicyclexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.torraren.bicyclexa.model.UserInfo;
import com.torraren.widget.StepsViewIndicator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CertificationTest extends AppTestBase {

	/**
	 * Fills ids[i] with texts[i] by index, so texts must have at least ids.length entries or an
	 * ArrayIndexOutOfBoundsException is thrown, and extra texts are ignored. Returns the newest
	 * toast overall, so if this click shows none, the text left from an earlier toast comes back.
	 */
	static String submit(Activity a, int button, int[] ids, String... texts) {
		for (int i = 0; i < ids.length; i++) {
			((TextView) a.findViewById(ids[i])).setText(texts[i]);
		}
		a.findViewById(button).performClick();
		// Draining the main looper runs work posted by the click, so a toast it shows is in place
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void certifyThenPayDepositOnCardPage() {
		UserInfo user = registerUser(newMobile(), "abc123");
		CertificationActivity cert = Robolectric.buildActivity(CertificationActivity.class).setup().get();
		cert.findViewById(R.id.tv_serviceitem).performClick();
		// A fixed 14-character prefix plus the mobile from index 7; an 11-character mobile adds 4,
		// giving 18 characters, the length the card form accepts further down.
		submit(cert, R.id.btn_cert_next, new int[] {R.id.et_realname, R.id.et_certid}, "张三", "61010219900101" + user.mobile.substring(7));
		// The deposit button is polled for rather than clicked at once, because it only exists
		// after the asynchronous certification reply.
		waitUntil(() -> cert.findViewById(R.id.btn_deposit) != null);
		cert.findViewById(R.id.btn_deposit).performClick();
		cert.findViewById(R.id.btn_paydeposit).performClick();
		waitUntil(() -> shadowOf(cert).peekNextStartedActivity() != null);
		Intent page = shadowOf(cert).getNextStartedActivity();
		assertEquals(ThirdDepositActivity.class.getName(), page.getComponent().getClassName());
		// The started page's data must carry the order number the test server last recorded for
		// this mobile.
		assertTrue(page.getDataString().contains(server.lastOrderNo(user.mobile)));
		// This first result arrives while the order is still unpaid, so the screen only toasts and
		// stays open.
		shadowOf(cert).receiveResult(page, Activity.RESULT_OK, null);
		waitUntil(() -> "订单未支付".equals(ShadowToast.getTextOfLatestToast()));
		server.markPaid(server.lastOrderNo(user.mobile));
		// The same intent is delivered again now that the server shows the order paid, and only
		// this pass finishes the screen.
		shadowOf(cert).receiveResult(page, Activity.RESULT_OK, null);
		waitUntil(cert::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(cert).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void certificationAndCardFormsCheckTheirInput() {
		UserInfo user = registerUser(newMobile(), "abc123");
		String id = "61010219900101" + user.mobile.substring(7);
		CertificationActivity a = Robolectric.buildActivity(CertificationActivity.class).setup().get();
		// The fields are in the order of the texts in every submit below.
		int[] cert = {R.id.et_realname, R.id.et_certid, R.id.et_iccard, R.id.et_phone};
		assertEquals("姓名和身份证都不能为空!", submit(a, R.id.btn_cert_next, cert, "", id, "", user.mobile));
		assertEquals("身份证格式不对,请重新输入!", submit(a, R.id.btn_cert_next, cert, "张三", "6101021990", "", user.mobile));
		assertEquals("IC卡号必须是8位数字!", submit(a, R.id.btn_cert_next, cert, "张三", id, "1234", user.mobile));
		assertEquals("手机号不能为空!", submit(a, R.id.btn_cert_next, cert, "张三", id, "", ""));
		// An empty IC card number passes while "1234" does not, so only a filled card number must
		// be 8 digits. This valid submission moves on to the binding step.
		submit(a, R.id.btn_cert_next, cert, "张三", id, "", user.mobile);
		waitUntil(() -> a.findViewById(R.id.btn_bindcard) != null);
		a.findViewById(R.id.btn_bindcard).performClick();
		int[] bind = {R.id.et_realname, R.id.et_certid, R.id.et_cardno};
		assertEquals("姓名,身份证和卡号都不能为空!", submit(a, R.id.btn_bind, bind, "张三", id, ""));
		assertEquals("身份证格式不对,请重新输入!", submit(a, R.id.btn_bind, bind, "张三", "6101021990", "20001234"));
		assertEquals("卡号必须为8位数字!", submit(a, R.id.btn_bind, bind, "张三", id, "2000123"));
		// "2000" plus the mobile tail is 8 digits for an 11-character mobile, which meets the
		// card-number rule.
		submit(a, R.id.btn_bind, bind, "张三", id, "2000" + user.mobile.substring(7));
		waitUntil(a::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cardScreenBindFormChecksItsInput() {
		registerUser(newMobile(), "abc123");
		CardActivity card = Robolectric.buildActivity(CardActivity.class).setup().get();
		int[] bind = {R.id.et_realname, R.id.et_certid, R.id.et_cardno};
		// The ID "610102199001011234" here is 18 characters and accepted; the next line drops one
		// character to 17, which the format check rejects.
		assertEquals("姓名,身份证和卡号都不能为空!", submit(card, R.id.btn_bind, bind, "", "610102199001011234", "20001234"));
		assertEquals("身份证格式不对,请重新输入!", submit(card, R.id.btn_bind, bind, "张三", "61010219900101123", "20001234"));
		// Both 7 digits ("2000123" above) and 9 digits are rejected, so the length must be exactly
		// 8.
		assertEquals("卡号必须为8位数字!", submit(card, R.id.btn_bind, bind, "张三", "610102199001011234", "200012345"));
	}

	@Test
	public void stepIndicatorKeepsOnePositionPerStepWhenLaidOutAgain() {
		registerUser(newMobile(), "abc123");
		CertificationActivity cert = Robolectric.buildActivity(CertificationActivity.class).setup().get();
		StepsViewIndicator steps = cert.findViewById(R.id.steps_indicator);
		// The first idle completes the initial layout, and the forced second layout checks that
		// step positions are not added again on each pass.
		shadowOf(Looper.getMainLooper()).idle();
		steps.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, steps.getComplectedXPosition().size());
	}
}
