package com.torraren.bicyclexa.model;

import app.update.StringUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class RentOrder implements Serializable {
	public int rentId;
	public String mac;
	public String bikeNo;
	public String rentTime;
	public String rentTimeCompact;
	public int tradeType;
	public int payState;
	public String statusCode;
	public String payCode;
	public int rentState;
	public int rentMode;
	public byte[] lockKey;
	
	/**
	 * The six keys read with get are required; rent_mode and lock_key (hex text) are optional.
	 * payState and rentState are not read and stay 0.
	 */
	public static RentOrder fromJson(JSONObject json) throws JSONException {
		RentOrder ro = new RentOrder();
		ro.rentId = json.getInt("rent_id");
		ro.mac = json.getString("mac");
		ro.bikeNo = json.getString("bike_no");
		ro.rentTime = json.getString("rent_time");
		ro.rentTimeCompact = json.getString("rent_time_2000");
		ro.tradeType = json.getInt("trade_type");
		ro.rentMode = json.optInt("rent_mode");
		if (json.has("lock_key")) {
			ro.lockKey = StringUtil.hexStringToBytes(json.getString("lock_key"));
		}
		// 初始化返回码
		ro.payCode = "000000";
		ro.statusCode = "00";
		return ro;
	}
}
