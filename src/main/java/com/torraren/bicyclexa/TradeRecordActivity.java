/*
 * Lists the user's rental records page by page. onCreate loads page 1, and onScroll asks for the
 * next page once the last row is visible; loadPage requests each page from WebService. Results
 * come back as message 500, whose records are appended to tradeList, the list the adapter reads in
 * getCount, getItem and getView. pageInfo holds the latest accepted page and decides both whether
 * more pages exist and whether a response is new. Rows with an unpaid positive fee show a pay link
 * that calls payOrder, which marks the record paid and refreshes the list through message 504.
 */
package com.torraren.bicyclexa;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torraren.bicyclexa.model.PageInfo;
import com.torraren.bicyclexa.model.RentRecord;
import com.torraren.bicyclexa.model.UserInfo;
import com.torraren.bicyclexa.service.WebService;
import com.torraren.widget.LoadingDialog;

import app.update.DateUtils;
import app.update.StringUtil;
import app.update.VersionUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TradeRecordActivity extends BaseActivity implements AbsListView.OnScrollListener {
	private List<RentRecord> tradeList;
	TradeRecordAdapter adapter;
	private TextView emptyView;
	UserInfo userEntity;
	PageInfo pageInfo;
	private ListView listView;

	/**
	 * Reads the enclosing activity's tradeList directly, so each change to that list must be
	 * followed by notifyDataSetChanged.
	 */
	public class TradeRecordAdapter extends BaseAdapter {
		/**
		 * A lone row gets its own background. Otherwise the first and last rows get end pieces and
		 * every other row a middle piece, based on the current count.
		 */
		private void setCellBackground(ImageView iv, int position) {
			if(this.getCount() == 1) {
				iv.setBackgroundResource(R.drawable.list_cell_one);
				return;
			}
			if(position == 0) {
				iv.setBackgroundResource(R.drawable.list_cell_first);
	    	} else if(position == this.getCount() - 1) {
	    		iv.setBackgroundResource(R.drawable.list_cell_last);
	    	} else {
	    		iv.setBackgroundResource(R.drawable.list_cell_middle);
	    	}
			
		}
		

		
        class ViewHolder{  
        	ImageView icon;
            TextView startTimeView;
            TextView bikeNoView;
            TextView pointNoView;
            TextView returnPointNoView;
            TextView returnTimeView;
            TextView timeRangeView;
            TextView feeView;
            TextView statusView;
            TextView contractView;
        }
        
        Context context = null;
          
        public TradeRecordAdapter(Context c) {  
            context = c;  
        }
        @Override
        public int getCount() {
            return tradeList.size();  
        }
        @Override  
        public Object getItem(int position) {  
            return tradeList.get(position);  
        }
        @Override  
        public long getItemId(int position) {  
            return position;  
        }
        @Override  
        public View getView(int position, View convertView, ViewGroup parent) {
        	RentRecord r = (RentRecord) getItem(position);
        	View view;  
            ViewHolder holder;  
            LayoutInflater inflater = LayoutInflater.from(context);  
            // Rows are recycled. A view is inflated, and its child views are cached in a
            // ViewHolder on the tag, only when convertView is null; any field not set below keeps
            // the value from the row's previous record.
            if (convertView == null) { 
            	view = inflater.inflate(R.layout.item_traderecord, null);  
                holder = new ViewHolder();
                
                holder.icon = (ImageView) view.findViewById(R.id.iv_left);
                holder.startTimeView = (TextView) view.findViewById(R.id.tv_starttime);
                holder.bikeNoView = (TextView) view.findViewById(R.id.tv_bikeno);
                holder.pointNoView = (TextView) view.findViewById(R.id.tv_point_no);
                holder.returnPointNoView = (TextView) view.findViewById(R.id.tv_return_point_no);
                holder.returnTimeView = (TextView) view.findViewById(R.id.tv_returntime);
                holder.timeRangeView = (TextView) view.findViewById(R.id.tv_timerange);
                holder.feeView = (TextView) view.findViewById(R.id.tv_fee);
                holder.statusView = (TextView) view.findViewById(R.id.tv_status);
                holder.contractView = (TextView) view.findViewById(R.id.tv_contract);
                view.setTag(holder);
                
            } else {  
            	view = convertView;  
                holder = (ViewHolder) view.getTag();
            }
            this.setCellBackground(holder.icon, position);
            
            // tradeState 2 is treated as a purchase: the time label uses trade_buytime, the time
            // range is hidden and the fee label uses trade_buyfee.
            boolean isBuy = (r.tradeState == 2);
            
            holder.startTimeView.setText(DateUtils.formatDate(r.rentTime));
            String timeHint = context.getResources().getString(isBuy ? R.string.trade_buytime : R.string.trade_returntime);
            
            holder.returnTimeView.setText(timeHint + DateUtils.formatDate(r.returnTime));
            holder.bikeNoView.setText( context.getResources().getString(R.string.trade_bikeno) + r.bikeNo);
    		holder.pointNoView.setText( context.getResources().getString(R.string.trade_pointno) + r.pointNo);
    		
    		
    		if(!StringUtil.isEmpty(r.returnPointNo))
    			holder.returnPointNoView.setText( context.getResources().getString(R.string.trade_return_pointno) + r.returnPointNo);
    		else
    			holder.returnPointNoView.setText("");
    		
    		// For state 1 the minutes are counted live from rentTime to now; in every other state
    		// they come from tradeLength in seconds.
    		int minutes = r.tradeLength/60;
    		if(r.tradeState == 1)
    			minutes = (int) ((new Date().getTime() - r.rentTime.getTime()) / 1000/60);
    		else
    			minutes = r.tradeLength/60;
    		holder.timeRangeView.setVisibility(isBuy ? View.GONE : View.VISIBLE);
    		if(!isBuy) {
    			// For example, 1500 minutes becomes 25 hours and 0 minutes, then 1 day and 1 hour,
    			// shown as 01天01时00分.
    			int hours = minutes / 60;
        		minutes = minutes % 60;
    			int days = hours / 24;
    			hours = hours % 24;
        		String timeFmt = "%02d天%02d时%02d分";
        		String rangeInfo = context.getResources().getString(R.string.trade_range);
        		holder.timeRangeView.setText(rangeInfo + String.format(timeFmt, days, hours, minutes));
    		}
    		
    		
    		// With no fee, state 2 shows the trade_buyfee label with a fixed 30000 passed through
    		// toYuanString. Other states except 1 show "0元", and state 1 leaves the fee text as
    		// it was.
    		if(r.fee != 0) {
    			String feeHint = context.getResources().getString(isBuy ? R.string.trade_buyfee : R.string.trade_fee);
    			holder.feeView.setText(feeHint + VersionUtil.toYuanString(r.fee) + "元");
    		} else if(r.tradeState != 1){
    			
    			String hint = isBuy ? context.getResources().getString(R.string.trade_buyfee) + VersionUtil.toYuanString(30000) + "元" :
	    						context.getResources().getString(R.string.trade_fee) + "0" + "元";
	    		holder.feeView.setText(hint);
    		}
    		holder.statusView.setText(r.getStateText());
    		// Rows whose state text is 租借中 hide the return, duration and fee fields. The else
    		// branch does not touch timeRangeView, so it keeps the visibility chosen above.
    		if(r.getStateText().equals("租借中")) {
    			holder.returnTimeView.setVisibility(View.GONE);
    			holder.returnPointNoView.setVisibility(View.GONE);
    			holder.timeRangeView.setVisibility(View.GONE);
    			holder.feeView.setVisibility(View.GONE);
    		} else {
    			holder.returnTimeView.setVisibility(View.VISIBLE);
    			holder.returnPointNoView.setVisibility(View.VISIBLE);
    			holder.feeView.setVisibility(View.VISIBLE);
    		}
    		
    		
    		
    		// The pay link appears for a positive fee with an order number and payStatus 3 or 0.
    		// The listener is set on every bind, so a recycled row always pays for its current
    		// record.
    		if(r.fee > 0
           		   && r.orderNo != null
           		   && (r.payStatus == 3 || r.payStatus == 0)){
    			holder.contractView.setVisibility(View.VISIBLE);
    			holder.contractView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						payOrder(r);
					}
				});
           	} else {
           		holder.contractView.setVisibility(View.GONE);
           	}
            
            Log.i("Umbrella","getView " + position + "/" + this.getCount()+":"+r.bikeNo);
            return view;
        }
    }
	
	
	/**
	 * Skips the request once the last page is reached or when pageNum equals the page already
	 * held; while pageInfo is null, the request is always sent.
	 */
	private void loadPage(int pageNum) {
		if(this.pageInfo != null
		 && this.pageInfo.isLastPage
		 || this.pageInfo != null && this.pageInfo.pageNum == pageNum)
			return;
		WebService.getInstance().getTradeRecords(this.userEntity.getUserIdText(), 360, 3, pageNum, 10, new WebService.ResultCallback() {
			@Override
			public void onError(int errorCode, String error) {
				super.onError(errorCode, error);
				TradeRecordActivity.this.postMessage(501, errorCode, error);
				}
			
				@Override
				public void onResult(Object objects, Object page) {
					List<RentRecord> recordList = (List<RentRecord>) objects;
					PageInfo p = (PageInfo) page;
					
					// pageInfo changes only when a response arrives, so repeated scrolling can
					// request the same next page more than once. A response whose pageNum matches
					// the stored one is dropped, so its records are not appended twice.
					if(TradeRecordActivity.this.pageInfo == null
					 || p.pageNum != TradeRecordActivity.this.pageInfo.pageNum) {
						// pageInfo is updated before the records are posted as message 500, so the
						// next scroll asks for the page after this one.
						TradeRecordActivity.this.pageInfo = p;
						Message msg = TradeRecordActivity.this.handler.obtainMessage(500);
						msg.obj = objects;
						msg.sendToTarget();
					}
				}
				});
	}
	
	/**
	 * Pays for one record's order. On success the shared record is marked paid before message 504
	 * refreshes the list, which hides that row's pay link.
	 */
	private void payOrder(final RentRecord r) {   
    	final Dialog dialog = LoadingDialog.createLoadingDialog(this, "订单支付中...");
    	dialog.show();
    	WebService.getInstance().payOrder(this.userEntity.userId, r.orderNo, r.fee, new WebService.ResultCallback() {
        	@Override
        	public void onError(int errorCode, String error) {
        		super.onError(errorCode, error);
        		dialog.dismiss();
        		postMessage(503, errorCode, error);
           	}
        	
        	@Override
        	public void onSuccess(Object result) {
        		super.onSuccess(result);
        		r.payStatus = 1;
        		dialog.dismiss();
        		TradeRecordActivity.this.handler.sendEmptyMessage(504);// 支付成功
        	}
        });
	}
	
	
	
    @Override
	protected void dispatchMessage(Message msg) {
		switch(msg.what) {
		
		case 500: {
    		// An empty or missing first page shows the empty text in place of the list; empty
    		// later pages leave the list as it is.
    		if(this.pageInfo != null
    		 && this.pageInfo.pageNum == 1
    		 && (msg.obj == null 
    		   || ((List<RentRecord>)msg.obj).size() == 0)) {
    			this.emptyView.setVisibility(View.VISIBLE);
    			this.listView.setVisibility(View.GONE);
    		 }
    		
    		this.tradeList.addAll((List<RentRecord>)msg.obj);
    		
    		this.adapter.notifyDataSetChanged();
    	}break;
    	
		// Load errors (501), payment errors (503) and 502 all pass msg.arg1 and msg.obj to
		// handleForcedLogout.
		case 501:
			
		case 502:
		case 503: {
			this.handleForcedLogout(msg.arg1, (String) msg.obj);
		}break;
		
		case 504:
			Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
			this.adapter.notifyDataSetChanged();
			break;
			
		}
		super.dispatchMessage(msg);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traderecord);
        this.initViews();
        this.titleView.setText(R.string.trade_title);
        UmApplication app = (UmApplication)this.getApplication();
        this.userEntity = app.getUserEntity();
        // tradeList is created before the adapter is attached, since getCount reads its size.
        this.tradeList = new ArrayList<RentRecord>();

        this.emptyView = (TextView) findViewById(R.id.tv_tradeempty);
        
        
        this.listView = (ListView) this.findViewById(R.id.lv_traderecord);
        
        this.listView.setOnScrollListener(this);

      	this.adapter = new TradeRecordAdapter(this);
		this.listView.setAdapter(this.adapter);
		// pageInfo is still null here, so loadPage always sends this first request.
		this.loadPage(1);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// This check passes on every scroll callback while the last row is on screen. A next page
		// is requested only after a first page has been accepted and only while it is not the
		// last.
		if((firstVisibleItem + visibleItemCount) >= totalItemCount
		 && this.pageInfo != null
		 && !this.pageInfo.isLastPage) {
			this.loadPage(this.pageInfo.pageNum + 1);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
	}


}
