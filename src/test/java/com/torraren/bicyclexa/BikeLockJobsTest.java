/*
 * Runs renting and Bluetooth lock flows end to end. The app talks to the shared server over HTTP
 * and to a BikeLock registered at MAC, while Robolectric reports Bluetooth LE present and enabled.
 * Tests reach MainActivity through the launch screen, start UnlockActivity for a result or run
 * BikeLockDialog directly, and count lock sessions by the BikeLockDialogs shown. Because the lock
 * timers are delayed main-looper messages, runUntil moves the looper clock forward while waiting,
 * and every test ends by returning BIKE.
 */
package com.torraren.bicyclexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torraren.bicyclexa.model.AppKeys;
import com.torraren.bicyclexa.model.PayOrder;
import com.torraren.bicyclexa.model.RentOrder;
import com.torraren.bicyclexa.model.RentRecord;
import com.torraren.bicyclexa.model.UserInfo;
import com.torraren.bicyclexa.service.WebService;
import com.torraren.bicyclexa.storage.BikePreferences;
import com.torraren.widget.BikeLockDialog;

import app.update.CrashHandler;
import app.update.DateUtils;
import app.update.Md5Util;
import java.io.File;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.lock.BikeLock;

public class BikeLockJobsTest extends AppTestBase {
	/**
	 * One bike number and the lock address its rides use, shared by every test.
	 */
	private static final String BIKE = "00010003", MAC = "C8:FD:19:00:00:03";

	@Before
	public void bluetoothOn() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@After
	public void returnTheBike() { // the seed has few bikes: leave none rented
		// The user the test stored as logged in is the one who may still hold BIKE; the return is
		// sent whatever the test did with the bike.
		int userId = ((UmApplication) RuntimeEnvironment.getApplication()).getUserEntity().userId;
		call(c -> WebService.getInstance().returnBikeResult(userId, BIKE, "61010001", "01", DateUtils.currentTimeString(), c));
	}

	/** Lets the main looper's clock run too: the BLE timers are delayed messages. */
	private static void runUntil(BooleanSupplier condition) {
		waitUntil(() -> {
			// Unlike the plain idle in waitUntil, idleFor advances the looper clock, so each check
			// moves time on by 250 ms and lets pending timeouts fire.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			return condition.getAsBoolean();
		});
	}

	private static MainActivity mainScreen() { // opened by the launch screen, which refreshes the user
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		waitUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
		waitUntil(() -> main.findViewById(R.id.ll_container) != null);
		return main;
	}

	/** A ready user who rented the bike on this phone and reported it unlocked. */
	private static UserInfo rider() throws Exception {
		UserInfo user = readyUser();
		// The ride is left open, so MainActivity finds the user riding.
		ride(user, BIKE, -1);
		BikePreferences.getInstance().setBluetoothAddress(MAC); // as the unlock on this phone keeps it
		return user;
	}

	@SuppressWarnings("unchecked")
	private static RentRecord latestTrade(UserInfo user, int type) {
		// Takes the first record of the answer for the given type; the tests read type 1 during a
		// ride and type 2 after the return.
		return ((List<RentRecord>) call(c -> WebService.getInstance().getTradeRecords(user.getUserIdText(), 0, type, 1, 1, c))).get(0);
	}

	/** How many lock dialogs ran, once none is showing; else -1. */
	private static long lockRuns() {
		List<Dialog> runs = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof BikeLockDialog).collect(Collectors.toList());
		// Dialogs are counted only once none is showing, so a session still running cannot be
		// counted early.
		return runs.stream().anyMatch(Dialog::isShowing) ? -1 : runs.size();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void rentScansUnlocksAndShowsTheRide() {
		readyUser();
		// The lock must answer at MAC before the app tries to connect to it.
		BikeLock.at(MAC);
		MainActivity main = mainScreen();
		waitUntil(() -> main.findViewById(R.id.btn_main_borrow) != null);
		main.findViewById(R.id.btn_main_borrow).performClick();
		String tip = main.getString(R.string.string_tip_rent);
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_title) != null
				&& tip.equals(text(ShadowDialog.getLatestDialog().findViewById(R.id.tv_title))));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		// ScanActivity is started for a result, and the bike number is handed back directly as its
		// result.
		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", BIKE));
		runUntil(() -> main.findViewById(R.id.tv_current_fee) != null);
		// A fresh ride shows a fee of 0, an hour field of 00 and today's date as its rent time.
		assertEquals("0", text(main.findViewById(R.id.tv_current_fee)));
		assertEquals("00", text(main.findViewById(R.id.tv_time_hour)));
		assertTrue(text(main.findViewById(R.id.tv_rent_time)).startsWith(DateUtils.formatDate(new Date())));
	}

	@Test
	public void aRentReplyMissingAFieldShowsAnErrorAndOpensNoLock() throws Exception {
		readyUser();
		MainActivity main = mainScreen();
		String text = "{\"respcode\":\"0000\",\"respdesc\":\"ok\",\"data\":{\"rent_id\":1,\"bike_no\":\"" + BIKE + "\"}}"; // no mac
		// The reply is signed as checkSign expects, so it fails only because the field is missing
		// and not because of its signature.
		byte[] reply = (text.substring(0, text.length() - 1) + ",\"sign\":\"" + Md5Util.md5(text + AppKeys.appKey) + "\"}").getBytes("UTF-8");
		HttpServer rentServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		rentServer.createContext("/xbike/App/rent_bike", ex -> {
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		rentServer.start();
		// Only this test's rent request reaches this server; the finally block points the app back
		// at the shared server and stops this one.
		System.setProperty("bicyclexa.baseUrl", "http://127.0.0.1:" + rentServer.getAddress().getPort() + "/xbike/App");
		try {
			main.handleScanResult(null, BIKE);
			waitUntil(() -> ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() != null
					&& "网络或服务器错误!".equals(text(ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast))));
			// No lock dialog ran at all.
			assertEquals(0, lockRuns());
		} finally {
			System.setProperty("bicyclexa.baseUrl", server.baseUrl());
			rentServer.stop(0);
		}
	}

	@Test
	public void borrowWithoutDepositOrCardOpensTheDepositCheckout() {
		UserInfo user = registerUser(newMobile(), "abc123");
		// The user is certified but has paid no deposit, so borrowing has to lead to paying one.
		call(c -> WebService.getInstance().certificate(user.userId, "61010219900101" + user.mobile.substring(7), "张三", "", user.mobile, c));
		MainActivity main = mainScreen(); // the launch screen's refresh reads the certification
		waitUntil(() -> main.findViewById(R.id.btn_main_borrow) != null);
		main.findViewById(R.id.btn_main_borrow).performClick();
		waitUntil(() -> shadowOf(main).peekNextStartedActivity().getComponent() != null); // the newest, over the permission request
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(CheckoutActivity.class.getName(), next.getComponent().getClassName());
		PayOrder order = (PayOrder) next.getSerializableExtra("order");
		assertEquals(server.lastOrderNo(user.mobile), order.orderNo);
		// The checkout carries the server's newest order for this user, for the 30000-fen deposit.
		assertEquals(30000, order.amount);
	}

	@Test
	public void temporaryLockAndUnlockWhileRiding() throws Exception {
		UserInfo user = rider();
		BikeLock.at(MAC);
		MainActivity main = mainScreen();
		runUntil(() -> lockRuns() == 1); // the ride's lock state, queried on opening
		View button = main.findViewById(R.id.btn_busy_lock), panel = main.findViewById(R.id.ll_temp_lock);
		assertEquals(main.getString(R.string.card_lock), text(button));
		button.performClick();
		runUntil(() -> panel.getVisibility() == View.VISIBLE && lockRuns() == 3); // then the lock state is queried
		assertEquals(main.getString(R.string.card_unlock), text(button));
		assertEquals(0, latestTrade(user, 1).tempLockStatus);
		button.performClick();
		runUntil(() -> panel.getVisibility() == View.GONE);
		assertEquals(main.getString(R.string.card_lock), text(button));
	}

	@Test
	public void lockedAtAPierReturnsToTheFinishScreenWhereTheFeeIsPaidFromTheBalance() throws Exception {
		UserInfo user = rider();
		BikeLock lock = BikeLock.at(MAC);
		lock.state = 1;
		lock.stateTime = new Date(System.currentTimeMillis() + 150 * 60000L); // pushed shut at a pier 2.5 hours on
		MainActivity main = mainScreen();
		runUntil(() -> shadowOf(main).peekNextStartedActivity().getComponent() != null); // no push: the return itself ends the ride
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(TradeFinishActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("61010001", latestTrade(user, 2).returnPointNo); // the station whose number ends with the lock's point
		TradeFinishActivity screen = Robolectric.buildActivity(TradeFinishActivity.class, next).setup().get();
		// The server bills the 2.5 hours of riding as 2.00 yuan.
		assertEquals("2.00元", text(screen.findViewById(R.id.tv_trade_fee)));
		waitUntil(() -> "29秒".equals(text(screen.findViewById(R.id.tv_times))));
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_fee_message) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View pay = screen.findViewById(R.id.btn_pay);
		pay.performClick(); // no balance yet
		// Paying with no balance leaves the pay button visible, so the user can try again.
		waitUntil(() -> "支付失败(余额不足，请先充值)".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, pay.getVisibility());
		// A recharge of 1000 fen, 10.00 yuan, covers the 2.00 fee.
		server.markPaid(((PayOrder) call(c -> WebService.getInstance().createOrder(user.userId, 1, 1000, c))).orderNo);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // laid out, as on a device: views then check their thread
		pay.performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, pay.getVisibility());
		assertEquals(1, latestTrade(user, 2).payStatus);
		File logs = new File(CrashHandler.getLogDirectory());
		// The payment flow must not have written any crash log.
		assertTrue(!logs.exists() || logs.list((dir, name) -> name.startsWith("crash-")).length == 0);
		screen.finish();
	}

	private static UnlockActivity unlockScreen(Intent extras) { // started for a result, as MainActivity reads it
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// The result comes back under request code 104 to a bare Activity, so it can be read from
		// the UnlockActivity's shadow.
		caller.startActivityForResult(new Intent(caller, UnlockActivity.class).putExtras(extras).putExtra("bike_no", BIKE).putExtra("bike_mac", MAC), 104);
		UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class, shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
		// The screen finishes itself once its lock session ends.
		runUntil(unlock::isFinishing);
		return unlock;
	}

	@Test
	public void unlockScreenReturnsItsResultToTheCaller() {
		registerUser(newMobile(), "abc123");
		BikeLock lock = BikeLock.at(MAC);
		lock.state = 2;
		UnlockActivity query = unlockScreen(new Intent().putExtra("action_type", (byte) -70));
		assertEquals(Activity.RESULT_OK, shadowOf(query).getResultCode());
		// The query reports the lock's state and the time it entered that state, formatted as
		// yyyyMMddHHmmss.
		assertEquals(2, shadowOf(query).getResultIntent().getIntExtra("state", -1));
		assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").format(lock.stateTime), shadowOf(query).getResultIntent().getStringExtra("time"));
		// From here the lock answers with status 0x04, which comes back as errCode 4, with the
		// rent order passed through unchanged.
		lock.status = 0x04;
		RentOrder order = new RentOrder();
		order.rentTimeCompact = "850721764";
		Intent result = shadowOf(unlockScreen(new Intent().putExtra("RentEntity", order))).getResultIntent();
		assertEquals(4, result.getIntExtra("errCode", 0));
		assertEquals("850721764", ((RentOrder) result.getSerializableExtra("RentEntity")).rentTimeCompact);
	}

	/**
	 * Every call opens a new main screen, so the query runs again under whatever lock conditions
	 * were set just before.
	 */
	private static void queryFailsWith(String desc) {
		mainScreen(); // a rider's lock state is queried on opening
		runUntil(() -> ("查询锁状态失败，" + desc).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void lockFailuresShowTheirText() throws Exception {
		rider();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		queryFailsWith(""); // no Bluetooth LE: the dialog gives up as on its timeout
		bluetoothOn();
		queryFailsWith("连接失败"); // no lock near: 16 after three connect timeouts
		BikeLock lock = BikeLock.at(MAC);
		lock.status = 0x04;
		queryFailsWith("认证错误");
		lock.status = 0x01;
		queryFailsWith("失败");
		lock.silent = true; // resent three times, then 10
		queryFailsWith("未知错误");
		int shown = ShadowToast.shownToastCount();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); // the closed session stays closed
		assertEquals(shown, ShadowToast.shownToastCount());
	}

	@Test
	public void aLockReachedOnTheLastTryIsNoFailure() throws Exception {
		rider();
		mainScreen();
		// Waits until the query's dialog is showing, before any lock exists at MAC.
		runUntil(() -> lockRuns() == -1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12)); // two connect timeouts
		BikeLock.at(MAC); // found by the third: its answer is the query's result, with no error after it
		runUntil(() -> lockRuns() == 1);
		assertFalse(ShadowToast.showedToast("查询锁状态失败，连接失败"));
	}

	@Test
	public void lockDialogTellsItsHandlerEachPhase() {
		registerUser(newMobile(), "abc123");
		BikeLock.at(MAC);
		List<Integer> phases = new ArrayList<>();
		BikeLockDialog dialog = new BikeLockDialog(Robolectric.buildActivity(Activity.class).setup().get(), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A message whose what is 310 records its arg1 as the phase; any other message is
				// recorded as its negated what, so it would show up as a negative entry.
				phases.add(msg.what == 310 ? msg.arg1 : -msg.what);
			}
		}, new BikeLockDialog.LockCallback());
		dialog.setLockParams(1, BIKE, MAC, -70);
		dialog.show();
		runUntil(() -> !dialog.isShowing());
		assertEquals(Arrays.asList(0, 1, 2), phases); // before phase one, and before each auth reply is handled
	}

	@Test
	public void unlockScreenLeftOrWithoutBluetoothStopsAtOnce() {
		registerUser(newMobile(), "abc123");
		BikeLock lock = BikeLock.at(MAC);
		Intent lockIt = new Intent(RuntimeEnvironment.getApplication(), UnlockActivity.class).putExtra("action_type", (byte) -76).putExtra("bike_no", BIKE).putExtra("bike_mac", MAC);
		ActivityController<UnlockActivity> screen = Robolectric.buildActivity(UnlockActivity.class, lockIt).setup();
		shadowOf(Looper.getMainLooper()).idle(); // connected: the lock command is due in a second
		screen.get().onBackPressed();
		screen.pause().stop().destroy();
		// 70 seconds of looper time give any remaining timer the chance to send the command.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
		assertEquals(0, lock.state); // not temporarily locked
		// With Bluetooth unsupported, the screen finishes during setup.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertTrue(Robolectric.buildActivity(UnlockActivity.class, lockIt).setup().get().isFinishing());
	}
}
