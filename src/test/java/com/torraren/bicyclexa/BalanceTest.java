/*
 * Walks the deposit, recharge, refund, balance-history and trade-finish screens against the shared
 * server. Payment pages are never really loaded. Instead the test finds the order number in the
 * page's URL, marks that order paid on the server, hands the screen RESULT_OK as if the page had
 * returned, and then waits for the screen to show the new state.
 */
package com.torraren.bicyclexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.torraren.bicyclexa.model.PayOrder;
import com.torraren.bicyclexa.model.RentRecord;
import com.torraren.bicyclexa.model.UserInfo;
import com.torraren.bicyclexa.service.WebService;


import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BalanceTest extends AppTestBase {

	/**
	 * Waits until the screen starts its next activity, takes that intent off the queue and checks
	 * which class it targets.
	 */
	private static Intent nextPage(Activity a, Class<?> screen) {
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void depositScreenPaysOnCardPage() {
		UserInfo user = registerUser(newMobile(), "abc123");
		DepositActivity deposit = Robolectric.buildActivity(DepositActivity.class).setup().get();
		deposit.findViewById(R.id.btn_paydeposit).performClick();
		Intent page = nextPage(deposit, ThirdDepositActivity.class);
		// The payment page's URL carries the order the server just created for this user.
		assertTrue(page.getDataString().contains(server.lastOrderNo(user.mobile)));
		// The order is marked paid before RESULT_OK is delivered, so anything the screen asks the
		// server on return already sees it as paid.
		server.markPaid(server.lastOrderNo(user.mobile));
		shadowOf(deposit).receiveResult(page, Activity.RESULT_OK, null);
		waitUntil(deposit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(deposit).getResultCode());
	}

	@Test
	public void balanceRechargePageThenDepositRefund() {
		UserInfo user = readyUser();
		BalanceActivity balance = Robolectric.buildActivity(BalanceActivity.class).setup().get();
		TextView deposit = balance.findViewById(R.id.tv_deposit);
		// readyUser paid a 30000-fen deposit, which is shown as 300.
		assertEquals("300", deposit.getText().toString());
		balance.findViewById(R.id.btn_pay_balance).performClick();
		Intent page = nextPage(balance, ThirdRechargeActivity.class);
		String orderNo = server.lastOrderNo(user.mobile);
		assertTrue(page.getDataString().contains(orderNo));
		WebView web = Robolectric.buildActivity(ThirdRechargeActivity.class, page).setup().get().findViewById(R.id.webview);
		// ThirdRechargeActivity loads the intent's data URL into its WebView unchanged.
		assertEquals(page.getDataString(), shadowOf(web).getLastLoadedUrl());
		server.markPaid(orderNo);
		shadowOf(balance).receiveResult(page, Activity.RESULT_OK, null);
		// The balance is shown again after the result, and 100 is what the paid recharge order
		// brought.
		waitUntil(() -> "100".equals(((TextView) balance.findViewById(R.id.tv_balance)).getText().toString()));
		balance.findViewById(R.id.btn_back_deposit).performClick();
		// OK on the confirm dialog asks for the refund, after which the deposit label drops to 0.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		waitUntil(() -> "0".equals(deposit.getText().toString()));
		assertEquals("退款成功!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void balanceDetailPagesUntilLastPage() {
		UserInfo user = registerUser(newMobile(), "abc123");
		// Eleven paid recharges of 1.50 up to 11.50 yuan; the assert below shows that the newest,
		// 11.50, heads the list.
		for (int i = 1; i <= 11; i++) {
			int amount = i * 100 + 50; // fen: shown as yuan with two decimals
			server.markPaid(((PayOrder) call(c -> WebService.getInstance().createOrder(user.userId, 1, amount, c))).orderNo);
		}
		BalanceActivity balance = Robolectric.buildActivity(BalanceActivity.class).setup().get();
		balance.findViewById(R.id.tv_header_right).performClick();
		BalanceDetailActivity detail = Robolectric.buildActivity(BalanceDetailActivity.class, nextPage(balance, BalanceDetailActivity.class)).setup().get();
		ListView list = detail.findViewById(R.id.lv_listview);
		// The first page holds at least ten rows.
		waitUntil(() -> list.getAdapter().getCount() >= 10);
		TextView fee = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_detail_fee);
		assertEquals("11.50元", fee.getText().toString());
		// With the last visible row as the last item, the scroll asks for the next page.
		detail.onScroll(list, 0, list.getAdapter().getCount(), list.getAdapter().getCount());
		waitUntil(() -> list.getAdapter().getCount() == 12); // 11 records and the blank last row
		// Another scroll at the end, once the last page is in, must add no rows.
		detail.onScroll(list, 0, 12, 12);
		WebService.getInstance().refreshAccountInfo(user, 0, null); // a request after any further page request
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(12, list.getAdapter().getCount());
	}

	@Test
	public void balanceScreenShowsTheDepositTheServerReports() {
		UserInfo user = registerUser(newMobile(), "abc123");
		server.markPaid(((PayOrder) call(c -> WebService.getInstance().createOrder(user.userId, 0, 30000, c))).orderNo);
		BalanceActivity balance = Robolectric.buildActivity(BalanceActivity.class).setup().get();
		waitUntil(() -> "300".equals(((TextView) balance.findViewById(R.id.tv_deposit)).getText().toString()));
	}

	@Test
	public void finishScreenAsksForTheFeeWithItsCentsAndItsCountdownEndsWithTheScreen() throws Exception {
		registerUser(newMobile(), "abc123");
		RentRecord trade = new RentRecord();
		// 1250 fen has to appear as 12.50, cents included, in the payment prompt.
		trade.fee = 1250;
		trade.orderNo = "1";
		trade.payStatus = 3;
		trade.rentTime = trade.returnTime = new Date();
		ActivityController<TradeFinishActivity> screen = Robolectric.buildActivity(TradeFinishActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TradeFinishActivity.class).putExtra("trade", trade)).setup();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("本次骑行费用12.50元，确定从余额支付吗？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_fee_message)).getText().toString());
		TextView times = screen.get().findViewById(R.id.tv_times);
		// The countdown has started once the label shows 29 seconds.
		waitUntil(() -> "29秒".equals(times.getText().toString()));
		screen.pause().stop().destroy(); // destroyed without finish, as on rotation
		// After the destroy, 1.5 seconds pass before the looper is idled; the label staying at 29
		// shows the countdown ended with the screen.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("29秒", times.getText().toString());
	}
}
