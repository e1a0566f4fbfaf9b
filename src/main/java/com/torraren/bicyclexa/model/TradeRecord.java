/*
 * Trade record read from JSON with flag, amount and trade_time all required; getTypeName maps the
 * flag to a label.
 */
package com.torraren.bicyclexa.model;

import java.util.Date;

import app.update.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;

// 交易记录
public class TradeRecord {
	public int flag;
	public int amount;						// 金额
	public Date tradeTime;					// 交易时间
	
	public static TradeRecord fromJson(JSONObject json) throws JSONException {
		TradeRecord tr = new TradeRecord();
		tr.flag = json.getInt("flag");
		tr.amount = json.getInt("amount");
		tr.tradeTime = DateUtils.parseDate(json.getString("trade_time"));
		return tr;
	}
	
	// 获取交易类型
	public String getTypeName(){
		String name = "";
		// Only flags 6 and 7 have names; any other flag gives an empty string.
		if (flag == 6){
			name = "余额充值";
		}else if (flag == 7){
			name = "租车消费";
		}
		return name;
	}
}
