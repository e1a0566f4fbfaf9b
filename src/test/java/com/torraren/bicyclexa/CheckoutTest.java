/*
 * Tests the checkout screen for orders created through WebService, one per pay way. The checkout
 * helper creates an order, opens CheckoutActivity with it, picks a pay button and confirms. The
 * web-page way hands over to FftpayActivity, whose page comes from the test server. The PayTask
 * way reads a static test switch, so @After resets it for later tests. The final checks show that
 * order calls fail once the session is logged out.
 */
package com.torraren.bicyclexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.torraren.bicyclexa.model.PayOrder;
import com.torraren.bicyclexa.model.UserInfo;
import com.torraren.bicyclexa.service.WebService;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CheckoutTest extends AppTestBase {

	@After
	public void unpaid() {
		// The switch is static, so leaving it true would make the next test's PayTask report paid.
		PayTask.setPaidForTest(false);
	}

	/** A deposit order opened as MainActivity.startCheckout opens it, paid with the chosen way. */
	private static CheckoutActivity checkout(UserInfo user, int payButton) {
		Object order = call(c -> WebService.getInstance().createOrder(user.userId, 0, 30000, c));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class)
				.putExtra("order", (PayOrder) order).putExtra("type", 1);
		CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
		checkout.findViewById(payButton).performClick();
		checkout.findViewById(R.id.btn_checkout_confirm).performClick();
		// Idling lets the confirm click's posted work start the pay page or the pay task before
		// the caller looks.
		shadowOf(Looper.getMainLooper()).idle();
		return checkout;
	}

	@Test
	public void fftPageOrderFailsUnpaidAndSucceedsPaid() throws Exception {
		UserInfo user = registerUser(newMobile(), "abc123");
		CheckoutActivity checkout = checkout(user, R.id.rb_fufeitong);
		// The order was created with 30000 and shows as 300, so the amount is in hundredths: 30000
		// / 100 = 300.
		assertEquals("300元", ((TextView) checkout.findViewById(R.id.tv_checkout_orderamount)).getText().toString());
		Intent page = shadowOf(checkout).getNextStartedActivity();
		// The pay page is built from the exact intent the checkout started, so its extras carry
		// the order.
		FftpayActivity fft = Robolectric.buildActivity(FftpayActivity.class, page).setup().get();
		WebView web = fft.findViewById(R.id.wv_fftpay);
		URL url = new URL(shadowOf(web).getLastLoadedUrl());
		// The shadow WebView only records the URL, so the page is fetched from the test server
		// directly to check its order number and unpaid text.
		String html = new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(html.contains(server.lastOrderNo(user.mobile)) && html.contains("未支付"));
		// Simulates the page navigating to the cashier reception path, resolved against the page's
		// own URL. The client intercepts it and the pay page finishes.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new URL(url, "/merchant-netpay/cashier/reception.do").toString());
		assertTrue(fft.isFinishing());
		shadowOf(checkout).receiveResult(page, Activity.RESULT_OK, null);
		waitUntil(checkout::isFinishing);
		// The failure toast uses a custom view, so the text is read from its tv_toast rather than
		// as plain toast text.
		assertEquals("支付失败", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString());
		CheckoutActivity paid = checkout(user, R.id.rb_fufeitong);
		// The new order is marked paid before the result comes back, so this time the success
		// dialog appears instead of the failure toast.
		server.markPaid(server.lastOrderNo(user.mobile));
		shadowOf(paid).receiveResult(shadowOf(paid).getNextStartedActivity(), Activity.RESULT_OK, null);
		waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_title) != null);
		assertEquals("支付成功", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString());
	}

	@Test
	public void alipayStatus9000IsPaidAnyOtherFails() {
		UserInfo user = registerUser(newMobile(), "abc123");
		CheckoutActivity unpaid = checkout(user, R.id.rb_alipay);
		waitUntil(unpaid::isFinishing);
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		PayTask.setPaidForTest(true);
		CheckoutActivity paid = checkout(user, R.id.rb_alipay);
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog done = ShadowDialog.getLatestDialog();
		assertEquals("支付成功", ((TextView) done.findViewById(R.id.tv_title)).getText().toString());
		done.findViewById(R.id.btn_ok).performClick();
		// The success dialog's OK button sets RESULT_OK and finishes the checkout.
		assertEquals(Activity.RESULT_OK, shadowOf(paid).getResultCode());
		assertTrue(paid.isFinishing());
		String orderNo = ((PayOrder) call(c -> WebService.getInstance().createOrder(user.userId, 1, 500, c))).orderNo;
		call(c -> WebService.getInstance().logout(user.userId, c)); // order calls need the session, as the others do
		// With no session the query is answered with an error whose text starts "error 5000", and
		// the synchronous order-info call returns an empty string.
		assertTrue(call(c -> WebService.getInstance().queryOrder(user.userId, orderNo, c)).toString().startsWith("error 5000"));
		assertEquals("", WebService.getInstance().getAlipayOrderInfo(user.userId, orderNo));
	}
}
