/*
 * Shared base for the app's Robolectric tests. One AppServer is started on a free port and kept
 * for the whole JVM, and system properties point the app's base, upload and alternate URLs at it
 * before every test. The helpers turn WebService's asynchronous callbacks into blocking calls, and
 * each builds on the one before: call uses callback and waitUntil, registerUser uses call,
 * readyUser uses registerUser, and ride expects a ready user. State lives in statics, so users
 * from earlier tests stay on the server and every test needs a new mobile number.
 */
package com.torraren.bicyclexa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torraren.bicyclexa.model.PayOrder;
import com.torraren.bicyclexa.model.RentOrder;
import com.torraren.bicyclexa.model.UserInfo;
import com.torraren.bicyclexa.service.WebService;

import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.update.DateUtils;

import stubs.server.AppServer;

/** Starts the server stand-in on 127.0.0.1 once and points WebService at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Static, so one server outlives each test and each test class in the JVM; nothing here ever
	 * stops it.
	 */
	protected static AppServer server;
	/**
	 * Counter behind newMobile; it only grows, so the first call gives 13900000001 and every later
	 * one a number not used before in this JVM.
	 */
	private static int mobiles = 0;

	@Before
	public void pointAtServer() throws Exception {
		if (server == null) {
			// Port 0 lets the system choose a free port; the server starts on the first test and
			// every later test reuses it.
			server = AppServer.start(0);
		}
		String host = "http://127.0.0.1:" + server.port();
		// Set again before every test, because a test may point the base URL at another server and
		// then restore it.
		System.setProperty("bicyclexa.baseUrl", server.baseUrl());
		System.setProperty("bicyclexa.uploadUrl", host + "/xbikelog/AppLog/uploadlog");
		System.setProperty("bicyclexa.altHost", host + "/xbikelog/AppLog/uploadlog");
	}

	/** Runs the main looper until the condition holds: the app's HTTP calls run on their own threads. */
	protected static void waitUntil(BooleanSupplier condition) {
		// After 15 seconds the assert fails the test with "timed out" instead of letting it hang.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling runs the callbacks that HTTP threads posted to the main looper, which is what
			// lets the condition change.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One more idle runs anything the last callback posted in turn.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String newMobile() {
		// The four-digit field keeps the numbers eleven digits long for up to 9999 calls.
		return String.format("1390000%04d", ++mobiles);
	}

	/** Makes one WebService call and waits for its answer: the result, "ok", or "error code text". */
	protected static Object call(Consumer<WebService.ResultCallback> request) {
		AtomicReference<Object> result = new AtomicReference<Object>();
		request.accept(callback(result));
		// Every callback path stores a non-null value, so the wait ends on success, result and
		// error alike.
		waitUntil(() -> result.get() != null);
		return result.get();
	}

	/** Registers a user through the app's WebService (captcha, SMS code) and stores it as logged in. */
	protected static UserInfo registerUser(String mobile, String password) {
		WebService service = WebService.getInstance();
		// The captcha from the image request goes into the SMS request, and the SMS code into the
		// registration, so these calls must run in this order.
		call(c -> service.getVerifyImage(c));
		call(c -> service.sendVerifyCode(mobile, server.lastCaptcha(), 0, c));
		// The registered user is then stored in UmApplication as logged in, so screens started
		// afterwards find it.
		UserInfo user = (UserInfo) call(c -> service.registerByYkt(mobile, server.lastSmsCode(mobile), password, c));
		((UmApplication) RuntimeEnvironment.getApplication()).setUserEntity(user, true);
		return user;
	}

	/** Registers a user, certifies it and pays its deposit (a test's own billing call), as renting needs. */
	protected static UserInfo readyUser() {
		UserInfo user = registerUser(newMobile(), "abc123");
		WebService service = WebService.getInstance();
		// The ID number is made unique per user from the last four digits of the mobile, so for
		// 13900000001 it ends in 0001.
		call(c -> service.certificate(user.userId, "61010219900101" + user.mobile.substring(7), "张三", "", user.mobile, c));
		user.isCertificated = 1; // as CertificationActivity records it
		// A type 0 order of 30000 fen is the deposit; markPaid tells the server it was paid.
		server.markPaid(((PayOrder) call(c -> service.createOrder(user.userId, 0, 30000, c))).orderNo);
		// Started with no callback and not awaited.
		service.refreshAccountInfo(user, 0, null);
		return user;
	}

	/** Rents the bike as the app reports it (rentBike, reportRentResult) and returns it hours later, or keeps riding (hours < 0). */
	protected static void ride(UserInfo user, String bikeNo, int hours) throws Exception {
		WebService s = WebService.getInstance();
		RentOrder order = RentOrder.fromJson((JSONObject) call(c -> s.rentBike(user.userId, bikeNo, null, c)));
		order.rentState = user.userId; // as MainActivity sets it
		call(c -> s.reportRentResult(order, c));
		if (hours >= 0) {
			// The return time is the rent time plus whole hours, so a 10:00:00 rent with hours 2
			// is returned at 12:00:00.
			String back = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(DateUtils.parseDate(order.rentTime).getTime() + hours * 3600000L);
			call(c -> s.returnBikeResult(user.userId, bikeNo, "61010001", "01", back, c));
		}
	}

	/**
	 * Turns each kind of callback into one value for call to wait on.
	 */
	protected static WebService.ResultCallback callback(final AtomicReference<Object> result) {
		return new WebService.ResultCallback() {
			@Override
			public void onSuccess(Object first) {
				// A success with no value is stored as "ok", so call can still tell that it
				// finished.
				result.set(first == null ? "ok" : first);
			}

			@Override
			public void onResult(Object first, Object second) {
				// Only the first of the two values is kept.
				result.set(first);
			}

			@Override
			public void onError(int code, String desc) {
				result.set("error " + code + " " + desc);
			}
		};
	}
}
