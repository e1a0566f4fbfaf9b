/*
 * Shows the notices stored in MessageDatabase in a list and opens MessageDetailActivity for the
 * one tapped. When asked to update, it first sends the user id and the stored message id to
 * WebService. The callback saves any new notices and posts 500, or posts 501 on error.
 * dispatchMessage turns either into a reload from the database, so the list always comes from
 * storage, not from the network answer. The items field is shared by showMessages, the adapter and
 * the click listener.
 */
package com.torraren.bicyclexa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torraren.bicyclexa.model.Notice;
import com.torraren.bicyclexa.service.WebService;
import com.torraren.bicyclexa.storage.BikePreferences;
import com.torraren.bicyclexa.storage.MessageDatabase;

import app.update.DateUtils;

import java.util.List;

/**
 * Lists the stored messages; with the "update" extra new ones are fetched and stored first.
 */
public class MessageActivity extends BaseActivity {
	private ListView listView;
	private TextView emptyView;
	private List<Notice> items;

	private void fetchMessages() {
		// The stored message id goes with the request and is replaced by the callback, so each
		// fetch depends on the last one that returned notices.
		WebService.getInstance().getMessages(((UmApplication)getApplication()).getUserEntity().userId,
				BikePreferences.getInstance().getMessageId(), new WebService.ResultCallback() {

					@Override
					public void onError(int errorCode, String errorMessage) {
						super.onError(errorCode, errorMessage);
						// Case 501 reads the error code from arg1 and the text from obj.
						postMessage(501, errorCode, errorMessage);
					}

					@SuppressWarnings("unchecked")
					@Override
					public void onResult(Object first, Object second) {
						int messageId = (int) second;
						List<Notice> messages = (List<Notice>) first;
						// Notices are saved and the id advanced only when some arrived, so an
						// empty answer keeps the stored id.
						if (messages != null && messages.size() > 0) {
							for (Notice notice : messages) {
								MessageDatabase.getInstance().saveMessage(notice);
							}
							BikePreferences.getInstance().setMessageId(messageId);
						}
						// Posted even when nothing arrived, so the stored list is still shown.
						handler.sendEmptyMessage(500);
					}
				});
	}

	private void showMessages() {
		// items must be set before the adapter is created, because the adapter reads the field on
		// every call; exactly one of the empty text and the list then shows.
		items = MessageDatabase.getInstance().loadMessages();
		emptyView.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
		listView.setVisibility(items.size() == 0 ? View.GONE : View.VISIBLE);
		listView.setAdapter(new MessageAdapter(this));
	}

	@Override
	protected void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 500: // messages fetched
			showMessages();
			break;
		case 501: // fetch failed: the stored messages are shown
			// When handleForcedLogout returns true, the list is not shown at all.
			if (!handleForcedLogout(msg.arg1, (String) msg.obj)) {
				showMessages();
			}
			break;
		}
		// Every message, including these two, also goes on to BaseActivity's handling.
		super.dispatchMessage(msg);
	}

	private class MessageAdapter extends BaseAdapter {
		Context context;

		public MessageAdapter(Context ctx) {
			context = ctx;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A row is inflated only when no recycled view is offered; a reused row just gets new
			// texts.
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.item_message, null);
			}
			// formatDisplay turns a null send time into an empty text.
			Notice notice = (Notice) getItem(position);
			((TextView) view.findViewById(R.id.tv_message_title)).setText(notice.getTitle());
			((TextView) view.findViewById(R.id.tv_message_time)).setText(DateUtils.formatDisplay(notice.getSendTime()));
			return view;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		initViews();
		titleView.setText("消息");

		emptyView = (TextView) findViewById(R.id.tv_messageempty);
		listView = (ListView) findViewById(R.id.lv_message);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MessageActivity.this, MessageDetailActivity.class);
				// MessageDetailActivity reads the notice back under the same "message" key with
				// getSerializableExtra.
				intent.putExtra("message", items.get(position));
				startActivity(intent);
			}
		});

		// The views are found before this point because both paths end in showMessages, which uses
		// them.
		if (getIntent().getBooleanExtra("update", false)) {
			fetchMessages();
		} else {
			showMessages();
		}
	}
}
