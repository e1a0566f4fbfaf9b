/*
 * Drives the message screens and the notice store end to end. The first test registers a user and
 * opens the list with a refresh request, then taps the top row to open its detail page. The second
 * test works on the shared MessageDatabase singleton directly, checking that it refuses duplicates
 * and returns notices newest first.
 */
package com.torraren.bicyclexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.torraren.bicyclexa.model.Notice;
import com.torraren.bicyclexa.storage.MessageDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MessageTest extends AppTestBase {

	/**
	 * Each row is inflated straight from the adapter, so the titles are read without laying out
	 * the ListView. Index 0 is expected to be the newest notice.
	 */
	@Test
	public void messagesFetchedListedAndOpened() {
		registerUser(newMobile(), "abc123");
		// The "update" extra is the same flag that a message push puts on its notification intent.
		// The test depends on it to make the list load.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class).putExtra("update", true);
		MessageActivity list = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
		ListView listView = (ListView) list.findViewById(R.id.lv_message);
		// The adapter is only set once the load finishes, so the test must wait for it before
		// reading any rows.
		waitUntil(() -> listView.getAdapter() != null);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			titles.add(((TextView) listView.getAdapter().getView(i, null, listView).findViewById(R.id.tv_message_title)).getText().toString());
		}
		assertEquals(Arrays.asList("钟楼站点扩容", "押金与IC卡说明", "公共自行车服务上线"), titles);

		listView.performItemClick(null, 0, 0);
		// Tapping row 0 only records the intent for the detail screen. That intent is then built
		// by hand to bring the detail screen up.
		MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals("钟楼站点扩容", ((TextView) detail.findViewById(R.id.tv_messagedetail_title)).getText().toString());
		// The detail page loads the tapped notice's page address with an http scheme in front. The
		// notice() helper below builds content as a bare host path in the same form.
		assertEquals("http://www.bikeservice.example/notice/3.html",
				shadowOf((WebView) detail.findViewById(R.id.wv_messagedetail)).getLastLoadedUrl());
	}

	/**
	 * Builds a notice whose content is a path without a scheme, with the id in the path. The send
	 * time is passed as a string, which Notice turns into a date read back through
	 * getSendTime().getTime().
	 */
	private static Notice notice(int id, String title, String time) {
		Notice notice = new Notice();
		notice.setId(id);
		notice.setTitle(title);
		notice.setContent("www.bikeservice.example/notice/" + id + ".html");
		notice.setSendTime(time);
		return notice;
	}

	/**
	 * The ids start at 900001 so that the loop can pick out these rows from any notices other
	 * tests left in the same singleton database.
	 */
	@Test
	public void messageDatabaseSavesEachNoticeOnceAndLoadsNewestFirst() {
		MessageDatabase db = MessageDatabase.getInstance();
		assertTrue(db.saveMessage(notice(900001, "older", "2000-01-01 08:00:00")));
		assertTrue(db.saveMessage(notice(900002, "newer", "2000-01-02 08:00:00")));
		// Saving the same id a second time returns false, so each notice is stored only once.
		assertFalse(db.saveMessage(notice(900002, "newer", "2000-01-02 08:00:00")));
		List<String> mine = new ArrayList<String>();
		for (Notice n : db.loadMessages()) {
			if (n.getId() >= 900001) mine.add(n.getTitle() + " " + n.getSendTime().getTime());
		}
		// The expected times come from the same string parsing in notice(). The comparison
		// therefore holds whatever the default time zone is.
		assertEquals(Arrays.asList("newer " + notice(0, "", "2000-01-02 08:00:00").getSendTime().getTime(),
				"older " + notice(0, "", "2000-01-01 08:00:00").getSendTime().getTime()), mine);
	}
}
