/*
 * Rent record built from JSON by fromJson, with getStateText turning tradeState into display text.
 * bike_no, rent_id, rent_time, trade_state, fee and is_exp are required; other keys are read only
 * when present, leaving their fields null or 0.
 */
package com.torraren.bicyclexa.model;

import app.update.DateUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RentRecord implements Serializable{
	public String bikeNo;
	public int rentId;
	public String mac;
	public String cardId;
	public String pointNo;
	public Date rentTime;
	public Date returnTime;
	public String returnPointNo;
	public int tradeLength;
	public int tradeState;			// 交易状态
	public int fee;					// 费用
	public int payStatus;			// 支付状态
	public String orderNo;			// 订单号
	public Date tempLockDate;		// 临时锁车时间
	public int tempLockStatus; 		// 临时锁车状态
	
	public static RentRecord fromJson(JSONObject json) throws JSONException {
		RentRecord rr = new RentRecord();
		rr.bikeNo = json.getString("bike_no");
		rr.rentId = json.getInt("rent_id");
		if (json.has("mac")) {
			rr.mac = json.getString("mac");
		}
		if (json.has("lock_no")) {
			String lockNo = json.getString("lock_no");
		}
		if (json.has("card_id")) {
			rr.cardId = json.getString("card_id");
		}
		if (json.has("point_no")) {
			rr.pointNo = json.getString("point_no");
		}
		rr.rentTime = DateUtils.parseDate(json
				.getString("rent_time"));
		// Return details are read only when return_sys_time is present, and the time then comes
		// from return_time, which must exist too.
		if (json.has("return_sys_time")) {
			rr.returnTime = DateUtils.parseDate(json
					.getString("return_time"));
			if (json.has("return_lock_no")) {
				String returnLockNo = json.getString("return_lock_no");
			}
			if (json.has("return_point_no")) {
				rr.returnPointNo = json.getString("return_point_no");
			}
		}
		if (json.has("trade_length")) {
			rr.tradeLength = json.getInt("trade_length");
		}
		rr.tradeState = json.getInt("trade_state");
		rr.fee = json.getInt("fee");
		int isExp = json.getInt("is_exp");
		// A record with is_exp 1 and trade_state 0 becomes state 2, so getStateText shows 已购车
		// rather than 已还车.
		if (isExp == 1 && rr.tradeState == 0) {
			rr.tradeState = 2;
		}
		if (json.has("order_no")) {
			rr.orderNo = json.getString("order_no");
		}
		if (json.has("pay_status")) {
			rr.payStatus = json.getInt("pay_status");
		}
		if (json.has("pay_date")) {
			DateUtils.parseDate(json.getString("pay_date"));
		}
		if (json.has("temp_lock_status")) {
			rr.tempLockStatus = json.getInt("temp_lock_status");
		}
		if (json.has("temp_lock_date")) {
			rr.tempLockDate = DateUtils.parseDate(json.getString("temp_lock_date"));
		}
		
		return rr;
	}
	
	// 订单状态
	public String getStateText(){
		String text = "";
		switch (tradeState) {
		case 0:
			text = "已还车";
			break;

		case 1:
			text = "租借中";
			break;

		case 2: 
			text="已购车";
			break;

		// Any state other than 0, 1 or 2 gives an empty string.
		default:
			break;
		}
		return text;
	}
}
