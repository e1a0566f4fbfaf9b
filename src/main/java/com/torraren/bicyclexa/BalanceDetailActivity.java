/*
 * Lists the user's balance transactions as an endlessly scrolling list, loading ten records per
 * page. loadPage asks the server for a page; the callback stores its PageInfo and posts message
 * 500. dispatchMessage then appends the records to a list shared with the adapter and redraws it.
 * onScroll asks for the next page when the last row comes into view. pageInfo stays null until the
 * first page arrives and tells the code the current page and whether more pages remain.
 */
package com.torraren.bicyclexa;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torraren.bicyclexa.model.PageInfo;
import com.torraren.bicyclexa.model.TradeRecord;
import com.torraren.bicyclexa.model.UserInfo;
import com.torraren.bicyclexa.service.WebService;

import app.update.DateUtils;
import app.update.VersionUtil;

import java.util.ArrayList;
import java.util.List;

public class BalanceDetailActivity extends BaseActivity implements
		AbsListView.OnScrollListener {
	private ListView listView;

	UserInfo userInfo;
	PageInfo pageInfo;
	private List<TradeRecord> items;
	private DetailAdapter adapter;
	private TextView emptyView;

	private void loadPage(int pageNum) {
		// Skips the request once the last page is loaded or when the page asked for is the one
		// already held; on the first call pageInfo is null, so page 1 always goes out.
		if (pageInfo != null
				&& (pageInfo.isLastPage || pageInfo.pageNum == pageNum)) {
			return;
		}
		WebService.getInstance().getBalanceRecords(userInfo.getUserIdText(),
				pageNum, 10, new WebService.ResultCallback() {

					@Override
					public void onError(int resultCode, String errorInfo) {
						super.onError(resultCode, errorInfo);
						postMessage(501, resultCode, errorInfo);
					}

					@Override
					public void onResult(Object data, Object page) {
						List<TradeRecord> records = (List<TradeRecord>) data;
						PageInfo pi = (PageInfo) page;
						// Scrolling can ask for the same page several times before a reply
						// arrives. For example, with page 2 held, several loadPage(3) calls may
						// each go out; the first reply moves pageInfo to 3 and posts, and later
						// replies for page 3 are dropped here.
						if (pageInfo == null || pi.pageNum != pageInfo.pageNum) {
							pageInfo = pi;
						} else {
							return;
						}
						Message msg = handler.obtainMessage(500);
						msg.obj = data;
						msg.sendToTarget();
					}
				});
	}

	@Override
	protected void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 500: // a page of records loaded
			// An empty first page swaps the list for the empty-state text.
			if (pageInfo != null
					&& (pageInfo.pageNum == 1 && (msg.obj == null || ((List<TradeRecord>) msg.obj)
							.size() == 0))) {
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
			items.addAll((List<TradeRecord>) msg.obj);
			// The appended blank record is a footer spacer; getView recognizes it as the last row
			// with a null tradeTime.
			if (pageInfo.isLastPage) { // an empty item for blank space
				items.add(new TradeRecord());
			}

			adapter.notifyDataSetChanged();
			break;
		case 501:
		case 502:
			handleForcedLogout(msg.arg1, (String) msg.obj);
			break;
		default:
			break;
		}
		// Every message, handled here or not, is also passed to the base class.
		super.dispatchMessage(msg);
	}

	private class DetailAdapter extends BaseAdapter {
		private List<TradeRecord> items = null;
		Context context;

		public DetailAdapter(Context ctx, List<TradeRecord> newData) {
			super();
			context = ctx;
			// This is the activity's own list, so records added there show up after
			// notifyDataSetChanged.
			this.items = newData;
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

		class ViewHolder {
			TextView titleView;
			TextView dateView;
			TextView feeView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TradeRecord data = (TradeRecord) getItem(position);
			LayoutInflater inflater = LayoutInflater.from(context);
			// last one is empty
			boolean showBlank = position == getCount() - 1
					&& data.tradeTime == null;
			View view = inflater.inflate(showBlank ? R.layout.item_balancelast
					: R.layout.item_balancedetail, null);
			ViewHolder holder = new ViewHolder();
			holder.titleView = (TextView) view
					.findViewById(R.id.tv_detail_title);
			holder.dateView = (TextView) view
					.findViewById(R.id.tv_detail_date);
			holder.feeView = (TextView) view
					.findViewById(R.id.tv_detail_fee);
			view.setTag(holder);
			if (!showBlank) {
				holder.titleView.setText(data.getTypeName());
				holder.dateView.setText(DateUtils.formatDate(data.tradeTime));
				holder.feeView.setText(VersionUtil.toYuanString(data.amount)
						+ "元");
			}
			return view;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fires when the last visible row reaches the total count; nothing loads from here until
		// the first page has set pageInfo.
		if (firstVisibleItem + visibleItemCount >= totalItemCount
				&& pageInfo != null && !pageInfo.isLastPage)
			loadPage(pageInfo.pageNum + 1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_balancedetail);
		initViews();
		titleView.setText(R.string.balancedetail_title);
		userInfo = ((UmApplication)getApplication()).getUserEntity();
		items = new ArrayList<TradeRecord>();
		emptyView = (TextView) findViewById(R.id.tv_detailempty);
		listView = (ListView) findViewById(R.id.lv_listview);
		listView.setOnScrollListener(this);
		adapter = new DetailAdapter(this, this.items);
		listView.setAdapter(adapter);
		loadPage(1);
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
	}
}
