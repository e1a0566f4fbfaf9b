/*
 * Covers the trade-record, card-record and card screens, using a new AppServer for each test and
 * putting the shared one back afterwards. Small helpers confirm the latest dialog, pick a
 * popup-menu entry on the card screen, inflate a list row and read a text field. The tests page
 * through trades, pay an unpaid one, take a card through lost, found, unbound and rebound, buy a
 * rented bike and unbind. The last test checks the empty-list text.
 */
package com.torraren.bicyclexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torraren.bicyclexa.model.PayOrder;
import com.torraren.bicyclexa.model.UserInfo;
import com.torraren.bicyclexa.service.WebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.AppServer;

/** Rental records on a server of their own: buying a bike takes it out of the fleet. */
public class RecordsTest extends AppTestBase {
	/**
	 * Holds the base class's server while a test runs on its own server. sharedServer() restores
	 * it, so later test classes keep the shared server.
	 */
	private AppServer shared;

	@Before
	public void ownServer() throws Exception {
		shared = server;
		server = AppServer.start(0);
		// Runs after server is replaced, so the app's web calls go to the new server.
		pointAtServer();
	}

	@After
	public void sharedServer() {
		server.stop();
		server = shared;
	}

	/**
	 * Clicks OK on the newest dialog and runs queued main-thread work. It then waits for the
	 * dialog to close, because the confirmed request completes off the main thread.
	 */
	private static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * The header's right button opens a popup whose list holds the card actions. item is the list
	 * position: this test uses 0 for card records and 1 for reporting the card lost or found.
	 */
	private static void menu(CardActivity card, int item) {
		card.findViewById(R.id.tv_header_right).performClick();
		ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_popup_list);
		menu.performItemClick(null, item, item);
	}

	/**
	 * Inflates a fresh row with no view to reuse. Reading a field therefore reflects the current
	 * adapter data rather than what is on screen.
	 */
	private static View row(Activity a, int position) {
		ListView list = a.findViewById(R.id.lv_traderecord);
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Eleven rides are recorded: ten with 0 and the newest with 3. After the first page loads, a
	 * scroll to the end must fetch the 11th. The newest ride shows a 2-yuan fee, and paying it is
	 * expected to turn the paid 500 order into a balance of 300, which is 500 less 200.
	 */
	@Test
	public void tradeRecordPagesAndPayingAnUnpaidTrade() throws Exception {
		UserInfo user = readyUser();
		for (int i = 0; i < 10; i++) {
			ride(user, "00010001", 0);
		}
		ride(user, "00010001", 3);
		server.markPaid(((PayOrder) call(c -> WebService.getInstance().createOrder(user.userId, 1, 500, c))).orderNo);
		TradeRecordActivity trades = Robolectric.buildActivity(TradeRecordActivity.class).setup().get();
		ListView list = trades.findViewById(R.id.lv_traderecord);
		waitUntil(() -> list.getAdapter().getCount() >= 10);
		// Passing a first visible item of 0 and a visible count equal to the total count makes the
		// screen treat the list as scrolled to its end, which requests the next page.
		trades.onScroll(list, 0, list.getAdapter().getCount(), list.getAdapter().getCount());
		waitUntil(() -> list.getAdapter().getCount() == 11);
		assertEquals("骑行费用：2元", text(row(trades, 0), R.id.tv_fee));
		row(trades, 0).findViewById(R.id.tv_contract).performClick();
		waitUntil(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
		// After payment the pay link on the row is hidden.
		assertEquals(View.GONE, row(trades, 0).findViewById(R.id.tv_contract).getVisibility());
		assertEquals(300, ((UserInfo) call(c -> WebService.getInstance().refreshAccountInfo(user, 0, c))).balance);
	}

	@Test
	public void cardBindLostFoundRecordsBuyAndUnbind() throws Exception {
		UserInfo user = registerUser(newMobile(), "abc123");
		// The ID and card numbers reuse the last four digits of the mobile, so every registered
		// user gets its own numbers.
		String id = "61010219900101" + user.mobile.substring(7), cardNo = "3000" + user.mobile.substring(7);
		call(c -> WebService.getInstance().certificate(user.userId, id, "张三", "", user.mobile, c));
		CardActivity card = Robolectric.buildActivity(CardActivity.class).setup().get();
		// The bind form is filled through CertificationTest.submit. tv_cardno only exists once the
		// screen has switched to the bound view.
		CertificationTest.submit(card, R.id.btn_bind, new int[] {R.id.et_realname, R.id.et_certid, R.id.et_cardno}, "张三", id, cardNo);
		waitUntil(() -> card.findViewById(R.id.tv_cardno) != null);
		assertEquals(cardNo, text(card.getWindow().getDecorView(), R.id.tv_cardno));
		assertEquals(View.VISIBLE, card.findViewById(R.id.tv_header_right).getVisibility());
		for (String state : new String[] {"error 1004", "{"}) { // reported lost: renting refused; found: a rent order
			menu(card, 1);
			confirm();
			// Each pass flips the lost state with menu entry 1. The raw rent result is turned into
			// a string and checked by its prefix.
			assertTrue(String.valueOf(call(c -> WebService.getInstance().rentBike(user.userId, "00010002", null, c))).startsWith(state));
		}
		call(c -> WebService.getInstance().unbindCard(user.userId, cardNo, c)); // unbound elsewhere: reporting it lost fails
		menu(card, 1);
		confirm();
		// The lost flag kept in the app's user entity stays 0 because the report was refused.
		waitUntil(() -> "IC卡号不符".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((UmApplication) RuntimeEnvironment.getApplication()).getUserEntity().lostFlag);
		call(c -> WebService.getInstance().bindCard(user.userId, cardNo, id, "张三", c));
		ride(user, "00010001", 0);
		// The ride with -1 is the one still in progress, as both record lists below show.
		ride(user, "00010002", -1);
		TradeRecordActivity trades = Robolectric.buildActivity(TradeRecordActivity.class).setup().get();
		waitUntil(() -> ((ListView) trades.findViewById(R.id.lv_traderecord)).getAdapter().getCount() == 2);
		// Passing row 0 as the view to reuse checks that getView resets the return-time field for
		// a different ride.
		View reused = ((ListView) trades.findViewById(R.id.lv_traderecord)).getAdapter().getView(1, row(trades, 0), null); // a renting row shows a returned ride
		assertEquals(View.VISIBLE, reused.findViewById(R.id.tv_returntime).getVisibility());
		menu(card, 0);
		Intent next = shadowOf(card).getNextStartedActivity();
		CardRecordActivity records = Robolectric.buildActivity(CardRecordActivity.class, next).setup().get();
		ListView list = records.findViewById(R.id.lv_traderecord);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		// Passing row 1 as the view to reuse checks that getView clears the fee for a ride still
		// in progress.
		assertEquals("", text(list.getAdapter().getView(0, row(records, 1), list), R.id.tv_fee)); // renting, no fee yet
		// The contract link on the in-progress ride asks to buy the bike, and confirm() accepts
		// it.
		row(records, 0).findViewById(R.id.tv_contract).performClick();
		confirm();
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("已购车", text(row(records, 0), R.id.tv_status));
		TradeRecordActivity bought = Robolectric.buildActivity(TradeRecordActivity.class).setup().get();
		waitUntil(() -> ((ListView) bought.findViewById(R.id.lv_traderecord)).getAdapter().getCount() == 2);
		// The bought bike is never returned, so its row in a fresh trade list shows an empty
		// return point.
		assertEquals("", text(((ListView) bought.findViewById(R.id.lv_traderecord)).getAdapter().getView(0, row(bought, 1), null), R.id.tv_return_point_no));
		card.findViewById(R.id.btn_unbind).performClick();
		confirm();
		// After unbinding, the card screen goes back to the bind form, so et_cardno appears again.
		waitUntil(() -> card.findViewById(R.id.et_cardno) != null);
	}

	/**
	 * A new user has no records, so each screen must show its empty text and hide its list.
	 * BalanceDetailActivity uses different view ids from the other two screens.
	 */
	@Test
	public void recordScreensShowTheirEmptyTextOnAnEmptyFirstPage() {
		registerUser(newMobile(), "abc123");
		for (Activity a : new Activity[] {Robolectric.buildActivity(BalanceDetailActivity.class).setup().get(),
				Robolectric.buildActivity(TradeRecordActivity.class).setup().get(), Robolectric.buildActivity(CardRecordActivity.class).setup().get()}) {
			View empty = a.findViewById(a instanceof BalanceDetailActivity ? R.id.tv_detailempty : R.id.tv_tradeempty);
			waitUntil(() -> empty.getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, a.findViewById(a instanceof BalanceDetailActivity ? R.id.lv_listview : R.id.lv_traderecord).getVisibility());
		}
	}
}
