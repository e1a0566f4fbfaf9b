/*
 * Tests the main map screen against the test server. It covers station markers and the banner
 * shown on tap, bike counts after renting and returning, recentring on the GPS fix, and walking
 * navigation with its distance refusal. It also checks lifecycle clean-up, the certification tip,
 * the new-message dialog and the update prompt. startMain opens MainActivity with showMain set and
 * waits for the map view; the other helpers look up markers by title and dialogs by content or
 * title. feedFix advances the main looper before stamping a fix, so the fix is timed at the
 * simulated clock's current value.
 */
package com.torraren.bicyclexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.torraren.bicyclexa.model.Notice;
import com.torraren.bicyclexa.model.UserInfo;
import com.torraren.bicyclexa.service.WebService;

import app.update.DateUtils;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {

	private static MainActivity startMain() {
		// showMain is the extra the welcome and login screens set when they open this screen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("showMain", true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		waitUntil(() -> main.findViewById(R.id.bmapView) != null);
		return main;
	}

	private static BaiduMap map(MainActivity main) {
		return ((MapView) main.findViewById(R.id.bmapView)).getMap();
	}

	/**
	 * Untitled markers are skipped and the set drops repeated titles, so the test compares station
	 * names only.
	 */
	private static Set<String> titles(BaiduMap map) {
		Set<String> titles = new HashSet<String>();
		for (Marker m : map.getMarkers()) {
			if (m.getTitle() != null) titles.add(m.getTitle());
		}
		return titles;
	}

	/**
	 * Returns the first marker with that title, or null. The title argument must not be null.
	 */
	private static Marker marker(BaiduMap map, String title) {
		for (Marker m : map.getMarkers()) {
			if (title.equals(m.getTitle())) return m;
		}
		return null;
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static void feedFix(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the location client's scan span
		// Stamped after the clock is advanced, so the fix's elapsed time is current and not 5
		// seconds old.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Drains callbacks posted by the delivered fix so the screen has stored it before
		// returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the first dialog that is still showing and contains the view, or null; dismissed
	 * dialogs are skipped.
	 */
	private static Dialog dialogWith(int viewId) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(viewId) != null) return d;
		}
		return null;
	}

	private static AlertDialog dialogTitled(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// String.valueOf turns a null title into "null", so untitled dialogs do not match and
			// do not throw.
			if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return (AlertDialog) d;
		}
		return null;
	}

	@Test
	public void stationsAroundCentreAsMarkersAndBannerOnTap() {
		registerUser(newMobile(), "abc123");
		MainActivity main = startMain();
		BaiduMap map = map(main);
		waitUntil(() -> titles(map).size() > 0);
		// Exactly these five station titles must appear; untitled markers were already filtered
		// out.
		assertEquals(new HashSet<String>(Arrays.asList("钟楼", "鼓楼", "南门", "北大街", "市民卡服务中心")), titles(map));
		map.performMarkerClick(marker(map, "钟楼"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_terminal).getVisibility());
		// The banner shows a station's address and status together in one TextView.
		assertEquals("西安市碑林区东大街与北大街交汇处 站点正常", text(main, R.id.tv_terminal_name));
		assertEquals("010001", text(main, R.id.tv_terminal_no));
		assertTrue(text(main, R.id.tv_bike_available).matches("\\d+/\\d+/20")); // bikes move with other tests' rentals
	}

	@Test
	public void refreshQueriesAgainAndTheBannerFollowsARentAndAReturnAtThePier() throws Exception {
		UserInfo user = readyUser();
		MainActivity main = startMain();
		BaiduMap map = map(main);
		waitUntil(() -> marker(map, "钟楼") != null);
		map.performMarkerClick(marker(map, "钟楼")); // the open banner follows each reload
		String[] before = text(main, R.id.tv_bike_available).split("/");
		int bikes = Integer.parseInt(before[0]), free = Integer.parseInt(before[1]);
		// The availability text is bikes/free/total, and the first two always add up to the total
		// of 20.
		assertEquals(20, bikes + free);
		ride(user, "00010001", -1);
		main.findViewById(R.id.btn_refresh).performClick();
		// One rental at the pier moves one bike to a free slot, e.g. 12/8/20 becomes 11/9/20 after
		// refresh.
		waitUntil(() -> ((bikes - 1) + "/" + (free + 1) + "/20").equals(text(main, R.id.tv_bike_available)));
		call(c -> WebService.getInstance().returnBikeResult(user.userId, "00010001", "0001", "05", DateUtils.currentTimeString(), c)); // the point as the lock reports it
		main.findViewById(R.id.btn_refresh).performClick();
		// After the return the counts are back to the values read before the rental.
		waitUntil(() -> (bikes + "/" + free + "/20").equals(text(main, R.id.tv_bike_available)));
	}

	@Test
	public void relocateMovesBackToGpsFix() {
		// Permission is granted before the screen starts so its location client can get fixes.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		registerUser(newMobile(), "abc123");
		MainActivity main = startMain();
		BaiduMap map = map(main);
		feedFix(34.2672, 108.9479);
		// The map is moved away from the fix so the relocate button has something to undo.
		map.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(new LatLng(34.2546, 108.9530)).build()));
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.btn_location).performClick();
		// The tolerance 1e-6 degrees allows only rounding, so the target must be the fed fix
		// itself.
		assertEquals(34.2672, map.getMapStatus().target.latitude, 1e-6);
		assertEquals(108.9479, map.getMapStatus().target.longitude, 1e-6);
	}

	@Test
	public void closingTheMapStopsTheCompassAndTheLocationUpdates() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// An orientation sensor is added so the screen has a compass sensor to listen to.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		registerUser(newMobile(), "abc123");
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("showMain", true)).setup();
		// Waits until the screen has registered a listener, so the later absence is caused by
		// tearing it down.
		waitUntil(() -> shadowOf(sensors).hasListener(screen.get()));
		// Runs the full teardown in lifecycle order; both the compass listener and every location
		// update listener must be gone afterwards.
		screen.pause().stop().destroy();
		assertTrue(!shadowOf(sensors).hasListener(screen.get()));
		assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void walkingNavigationToSelectedStationAndTooFarRefused() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		registerUser(newMobile(), "abc123");
		MainActivity main = startMain();
		BaiduMap map = map(main);
		// A fix near the station, from which walking navigation must open.
		feedFix(34.2672, 108.9479);
		waitUntil(() -> marker(map, "钟楼") != null);
		map.performMarkerClick(marker(map, "钟楼"));
		main.findViewById(R.id.btnGoHere).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WNaviGuideActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// A fix far from the station, which must produce the too-far toast instead of navigation.
		feedFix(39.9042, 116.4074);
		main.findViewById(R.id.btnGoHere).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("距离太远，无法步行到达", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void certifyTipForNewUserHiddenForReadyUser() {
		registerUser(newMobile(), "abc123");
		MainActivity main = startMain();
		// A user who is only registered sees the certification tip with this text.
		assertEquals(View.VISIBLE, main.findViewById(R.id.rl_main_tips).getVisibility());
		assertEquals("您未完成实名认证，请先进行实名认证", text(main, R.id.tv_main_tips));
		readyUser();
		// A fresh screen is started after readyUser, so the tip is decided on start-up rather than
		// updated live.
		MainActivity ready = startMain();
		assertEquals(View.GONE, ready.findViewById(R.id.rl_main_tips).getVisibility());
	}

	@Test
	public void newMessageDialogOpensTheNotice() {
		registerUser(newMobile(), "abc123");
		MainActivity main = startMain();
		// The message dialog appears asynchronously and is found by its detail WebView.
		waitUntil(() -> dialogWith(R.id.tv_msg_detail) != null);
		Dialog dialog = dialogWith(R.id.tv_msg_detail);
		assertEquals("http://www.bikeservice.example/notice/3.html",
				shadowOf((WebView) dialog.findViewById(R.id.tv_msg_detail)).getLastLoadedUrl());
		dialog.findViewById(R.id.btn_msg_detail).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(MessageDetailActivity.class.getName(), next.getComponent().getClassName());
		// The notice travels as the serializable extra "message".
		assertEquals("钟楼站点扩容", ((Notice) next.getSerializableExtra("message")).getTitle());
	}

	@Test
	public void updateDialogWhenServerVersionIsNewer() {
		registerUser(newMobile(), "abc123");
		// The server is set to report a newer version so the update prompt appears; finally
		// restores "1.0.0" so other tests see no update.
		server.setAppVersion("2.19.0");
		try {
			startMain();
			waitUntil(() -> {
				// Each poll advances the main looper clock by one second so any timed work can run
				// before the dialog title is checked.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				return dialogTitled("软件版本更新") != null;
			});
		} finally {
			server.setAppVersion("1.0.0");
		}
	}
}
