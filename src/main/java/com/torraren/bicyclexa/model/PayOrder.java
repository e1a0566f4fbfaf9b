/*
 * Recharge order read from JSON by fromJson: order_no, create_time, type and amount must be
 * present, status is optional and stays 0 when absent, and a status of 1 also needs pay_channel
 * and pay_time.
 */
package com.torraren.bicyclexa.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  充值单
 */
public class PayOrder implements Serializable{
	public int sequence;
	public String orderNo;
	public int amount;		// 金额
	public int status;			// 充值单状态
	
	public static PayOrder fromJson(JSONObject json) throws JSONException {
		PayOrder po = new PayOrder();
		po.orderNo = json.getString("order_no");
		String date = json.getString("create_time");
		int payType = json.getInt("type");
		po.amount = json.getInt("amount");
		if(json.has("status")){
			po.status = json.getInt("status");
			if (po.status == 1){
				int payChannel = json.getInt("pay_channel");
				String payTime = json.getString("pay_time");
			}
		}
		return po;
	}
}
