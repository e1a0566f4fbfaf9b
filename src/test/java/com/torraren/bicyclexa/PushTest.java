/*
 * Feeds push payloads to UmIntentService and checks the notification each one raises, plus what
 * the main screen does in response. The push() helper builds the JSON payload, delivers it, idles
 * the main looper and reads notification id 1. The test sends a rent push and then a message push
 * while MainActivity is open.
 */
package com.torraren.bicyclexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.igexin.sdk.message.GTTransmitMessage;
import com.torraren.bicyclexa.service.UmIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PushTest extends AppTestBase {

	/**
	 * The payload is assembled by string concatenation, so type, title and content must not
	 * contain quotes or backslashes. The returned notification has already been checked for its
	 * title and text.
	 */
	private static Notification push(String type, String title, String content) {
		UmIntentService service = Robolectric.buildService(UmIntentService.class).create().get();
		String payload = "{\"type\":\"" + type + "\",\"title\":\"" + title + "\",\"content\":\"" + content + "\"}";
		service.onReceiveMessageData(service, new GTTransmitMessage(payload.getBytes(), "appid", "task1", "msg1", "com.torraren.bicyclexa", "cid"));
		// Idling the main looper runs whatever the service posted to the main thread before the
		// notification is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Both pushes are read from notification id 1, so each call sees the notification from the
		// latest push.
		Notification n = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(content, n.extras.getString(Notification.EXTRA_TEXT));
		return n;
	}

	/**
	 * The main screen must be up before the rent push because the rent toast is expected from it.
	 */
	@Test
	public void pushesReachMainScreenAsActionAndNotification() {
		registerUser(newMobile(), "abc123");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("showMain", true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		waitUntil(() -> main.findViewById(R.id.bmapView) != null);

		Notification rent = push("rent", "租车通知", "您已租车成功");
		assertEquals("租车成功，欢迎使用公共自行车", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), shadowOf(rent.contentIntent).getSavedIntent().getComponent().getClassName());

		Notification message = push("message", "新消息", "钟楼站点扩容");
		Intent open = shadowOf(message.contentIntent).getSavedIntent();
		assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
		// The message notification opens MessageActivity with update set to true, which
		// MessageTest relies on to load the list.
		assertTrue(open.getBooleanExtra("update", false));
	}
}
