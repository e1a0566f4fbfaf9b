/*
 * Lists the user's card trade records page by page in a ListView and lets an active rental be
 * bought out. loadRecords asks the web service for one page. Its callback stores the returned
 * PageInfo in recordPage and posts the list as message 500, and dispatchMessage appends that list
 * to records, which the adapter reads directly. onScroll asks for the next page whenever the last
 * row becomes visible, while recordPage prevents reloading a page or going past the last one. A
 * successful buy posts message 503, which clears the list and starts again from page 1; service
 * errors go to handleForcedLogout with their code and text.
 */
package com.torraren.bicyclexa;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.update.DateUtils;
import app.update.VersionUtil;

import com.torraren.bicyclexa.model.PageInfo;
import com.torraren.bicyclexa.model.RentRecord;
import com.torraren.bicyclexa.model.UserInfo;
import com.torraren.bicyclexa.service.WebService;
import com.torraren.bicyclexa.service.WebService.ResultCallback;
import com.torraren.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CardRecordActivity extends BaseActivity implements OnScrollListener {
	/**
	 * Read from the application object in onCreate; it supplies the user id and card id for every
	 * request.
	 */
	UserInfo cardInfo;
	private ListView listView;
	private TextView emptyView;
	/**
	 * Backing list shared with the adapter: filled only on message 500 and cleared in
	 * reloadRecords.
	 */
	private List<RentRecord> records;
	/**
	 * Last page accepted from the service; null before the first result and after a reload.
	 */
	PageInfo recordPage;

	/**
	 * The adapter reads the outer records list directly, so every change to that list must be
	 * followed by notifyDataSetChanged.
	 */
	public class TradeRecordAdapter extends BaseAdapter {
		Context context;

		public TradeRecordAdapter(Context context) {
			this.context = context;
		}

		private void setCellBackground(ImageView view, int position) {
			// A lone row gets the single-cell background; otherwise the first, last and middle
			// rows each get their own.
			if (getCount() == 1) {
				view.setBackgroundResource(R.drawable.list_cell_one);
			} else if (position == 0) {
				view.setBackgroundResource(R.drawable.list_cell_first);
			} else if (position == getCount() - 1) {
				view.setBackgroundResource(R.drawable.list_cell_last);
			} else {
				view.setBackgroundResource(R.drawable.list_cell_middle);
			}
		}

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final RentRecord record = (RentRecord) getItem(position);
			ViewHolder holder;
			LayoutInflater inflater = LayoutInflater.from(context);
			// Rows are recycled: a new row is inflated only when no old row is passed in, and the
			// holder stored as its tag saves the view lookups on later binds.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_traderecord, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.iv_left);
				holder.startTimeView = (TextView) convertView.findViewById(R.id.tv_starttime);
				holder.returnTimeView = (TextView) convertView.findViewById(R.id.tv_returntime);
				holder.timeRangeView = (TextView) convertView.findViewById(R.id.tv_timerange);
				holder.feeView = (TextView) convertView.findViewById(R.id.tv_fee);
				holder.statusView = (TextView) convertView.findViewById(R.id.tv_status);
				holder.contractView = (TextView) convertView.findViewById(R.id.tv_contract);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			setCellBackground(holder.icon, position);
			// trade state 2: bought, 1: still renting
			boolean isBuy = (record.tradeState == 2);
			holder.startTimeView.setText(DateUtils.formatDateTime(record.rentTime));
			String timeText = isBuy ? context.getResources().getString(R.string.trade_buytime) : context.getResources().getString(R.string.trade_returntime);
			holder.returnTimeView.setText(timeText + DateUtils.formatDateTime(record.returnTime));
            // tradeLength is divided by 60 to get minutes; for a rental still running (state 1),
            // the minutes are instead counted from rentTime to now.
            int minutes = record.tradeLength / 60;
            if (record.tradeState == 1) {
                minutes = (int) ((new Date().getTime() - record.rentTime.getTime()) / 1000 / 60);
            }
			holder.timeRangeView.setVisibility(isBuy ? View.GONE : View.VISIBLE);
			if (!isBuy) {
                // Example: 1500 minutes gives 25 hours and 0 minutes, then 1 day and 1 hour, shown
                // as 01天01时00分; without a full day the day part is left out.
                int hours = minutes / 60;
                int leftMinutes = minutes % 60;
                int days = hours / 24;
                hours = hours % 24;
				String rangeText = context.getResources().getString(R.string.trade_range);
                if (days > 0) {
                    holder.timeRangeView.setText(rangeText + String.format("%02d天%02d时%02d分", days, hours, leftMinutes));
                } else {
                    holder.timeRangeView.setText(rangeText + String.format("%02d时%02d分", hours, leftMinutes));
                }
			}
            // A recorded fee is shown in yuan. With no fee, a bought record shows the fixed amount
            // 30000 passed through toYuanString, any other finished state shows 0, and a running
            // rental shows nothing.
            if (record.fee != 0) {
                String feeText = context.getResources().getString(isBuy ? R.string.trade_buyfee : R.string.trade_fee);
                feeText += (VersionUtil.toYuanString(record.fee) + "元");
                holder.feeView.setText(feeText);
            } else if (record.tradeState != 1) {
                String feeText;
                if (isBuy) {
                    feeText = context.getResources().getString(R.string.trade_buyfee) + VersionUtil.toYuanString(30000) + "元";
                } else {
                    feeText = context.getResources().getString(R.string.trade_fee) + "0元";
                }
				holder.feeView.setText(feeText);
			} else {
				holder.feeView.setText("");
			}
			holder.statusView.setText(record.getStateText());
            // The buy link appears only for running rentals; its listener is set again on each
            // bind because a recycled row may have shown another record.
            if (record.tradeState == 1) {
                holder.contractView.setVisibility(View.VISIBLE);
                holder.contractView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBuyUmbrellaDialog(record);
                    }
                });
            } else {
                holder.contractView.setVisibility(View.GONE);
            }
			Log.i("Umbrella", "getView " + position + "/" + getCount() + ":" + record.bikeNo);
			return convertView;
		}

		/**
		 * Cached child views of one row, stored as the row's tag.
		 */
		class ViewHolder {
			ImageView icon;
			TextView startTimeView;
			TextView returnTimeView;
			TextView timeRangeView;
			TextView feeView;
			TextView statusView;
            TextView contractView;
		}
	}

	private TradeRecordAdapter adapter;

    private void showBuyUmbrellaDialog(final RentRecord record) {
        final AlertDialog dialog = LoadingDialog.createLayoutDialog(CardRecordActivity.this, R.layout.dialog_buyumbrella);
        dialog.show();
        dialog.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The dialog stays open while the request runs and is closed in either callback.
                WebService.getInstance().activeBuy(cardInfo.userId, record, new WebService.ResultCallback() {
                    @Override
                    public void onError(int err, String message) {
                        super.onError(err, message);
                        dialog.dismiss();
                        postMessage(502, err, message);
                    }

                    @Override
                    public void onSuccess(Object data) {
                        super.onSuccess(data);
                        // The reload is left to message 503, so the list is changed in
                        // dispatchMessage rather than in this callback.
                        handler.sendEmptyMessage(503);
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_traderecord);
		initViews();
		titleView.setText(R.string.card_trade_title);
		UmApplication session = (UmApplication) getApplication();
		cardInfo = session.getUserEntity();
		records = new ArrayList<RentRecord>();
		emptyView = (TextView) findViewById(R.id.tv_tradeempty);
		listView = (ListView) findViewById(R.id.lv_traderecord);
		listView.setOnScrollListener(this);
		adapter = new TradeRecordAdapter(this);
		listView.setAdapter(adapter);
		// Requests the first page; onScroll requests the later pages.
		loadRecords(1);
	}

	private void loadRecords(int pageNum) {
		// skip when the last page was reached or this page is already loaded
		if (recordPage != null && (recordPage.isLastPage || recordPage.pageNum == pageNum)) {
			return;
		}
		// The callback, not this method, updates recordPage, so repeated calls for the same next
		// page all pass the guard above until a response arrives.
		WebService.getInstance().getCardTradeRecords(cardInfo.getUserIdText(), cardInfo.cardId, 360, 2, pageNum, 10, new ResultCallback() {
			@Override
			public void onError(int err, String message) {
				super.onError(err, message);
				postMessage(501, err, message);
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onResult(Object t, Object userData) {
				List<RentRecord> data = (List<RentRecord>) t;
				PageInfo page = (PageInfo) userData;
				// A response for the page already held is dropped, so duplicate requests from
				// repeated scroll events add each page only once; recordPage is updated before the
				// list is posted so that the empty check on message 500 sees the new page number.
				if (recordPage == null || page.pageNum != recordPage.pageNum) {
					recordPage = page;
					Message msg = handler.obtainMessage(500);
					msg.obj = t;
					msg.sendToTarget();
				}
			}
		});
	}

    private void reloadRecords() {
        // Clearing recordPage lets loadRecords and onResult accept page 1 again; the adapter is
        // notified first so the list shows empty while the request runs.
        records.clear();
        adapter.notifyDataSetChanged();
        recordPage = null;
        loadRecords(1);
    }

	@SuppressWarnings("unchecked")
	@Override
	protected void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 500:
			// The empty view replaces the list only when the first page comes back with no rows;
			// an empty later page simply adds nothing.
			if (recordPage != null && recordPage.pageNum == 1 && (msg.obj == null || ((List<RentRecord>) msg.obj).size() == 0)) {
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
			records.addAll((List<RentRecord>) msg.obj);
			adapter.notifyDataSetChanged();
			break;
		case 503: // bought: the list is reloaded on the UI thread
			reloadRecords();
			break;
		case 501:
		case 502:
			// For both load and buy errors, the service's error code arrives in arg1 and its text
			// in obj.
			handleForcedLogout(msg.arg1, (String) msg.obj);
			break;
		default:
			break;
		}
		// The base class sees each message only after this screen has handled it.
		super.dispatchMessage(msg);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// This holds whenever the last row is on screen, including when the list is shorter than
		// the screen, so each scroll event there requests the next page until the last page is
		// reached.
		if (firstVisibleItem + visibleItemCount >= totalItemCount) {
			if (recordPage != null && !recordPage.isLastPage) {
				loadRecords(recordPage.pageNum + 1);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
}
