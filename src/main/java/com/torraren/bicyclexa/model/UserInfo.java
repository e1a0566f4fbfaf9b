/*
 * User state built by fromJson from the login JSON and refreshed by updateAccount. fromJson marks
 * the user logged in and needs user_id, token, mobile, is_certificated, category, bike_status,
 * deposit_status, lost_flag and unregister_flag; the other keys are optional.
 * isDepositAndCardReady and getVerifyHint read the certification, deposit and card fields to
 * decide readiness and the hint text.
 */
package com.torraren.bicyclexa.model;

import app.update.StringUtil;
import app.update.AppLogger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Serializable {
	public boolean loggedIn = false;
	public int userId;
	public String token;
	public String nickname;
	public String mobile;
	public int isCertificated; 	// 是否实名认证
	public int bikeStatus;		// 自行车状态
	public int depositStatus;	// 押金状态
	public int balance; 			// 余额
	public int status;
	public String getuiToken;
	public String cardId;
	public int lostFlag;
	
	private String userIdText = null;
	
	public static UserInfo fromJson(JSONObject json) throws JSONException {
		// 日志中不输出令牌
		JSONObject logged = new JSONObject(json.toString());
		logged.remove("token");
		logged.remove("getui_token");
		AppLogger.debug(logged.toString());
		
		UserInfo ui = new UserInfo();
		// loggedIn is true only on objects built here; a new UserInfo starts false.
		ui.loggedIn = true;
		ui.userId = json.getInt("user_id");
		ui.token = json.getString("token");
		if (json.has("loginname")) {
			String loginName = json.getString("loginname");
		}
		ui.mobile = json.getString("mobile");
		if (json.has("nickname")) {
			String nickname = json.getString("nickname");		
		}
		ui.isCertificated = json.getInt("is_certificated");
		int category = json.getInt("category");
		if (json.has("status")) {
			ui.status = json.getInt("status");
		}
		ui.bikeStatus = json.getInt("bike_status");
		ui.depositStatus = json.getInt("deposit_status");
		if (json.has("deposit")) {
			int deposit = json.getInt("deposit");
		}
		if (json.has("balance")) {
			ui.balance = json.getInt("balance");
		}
		
		if (json.has("amount")) {
			int amount = json.getInt("amount");
		}
		if(json.has("score")){
			int score = json.getInt("score");
		}
		if (json.has("getui_token")) {
			ui.getuiToken = json.getString("getui_token");		
		}
		if (json.has("card_id")) {
			ui.cardId = json.getString("card_id");		
		}
		ui.lostFlag = json.getInt("lost_flag");
		int unregisterFlag = json.getInt("unregister_flag");
		return ui;
	}
	
	public String getUserIdText() {
		// Cached on first call, so a later change to userId is not reflected.
		if (userIdText == null) {
			userIdText = Integer.toString(userId);
		}
		return userIdText;
	}
	
	// 获取实名认证提示消息
	public String getVerifyHint() {
		String hint;
		// Any nonzero isCertificated selects the deposit or IC card hint, whatever depositStatus
		// and cardId hold.
		if (isCertificated == 0) {
			// 未实名认证，请先进行实名认证
			hint = "您未完成实名认证，请先进行实名认证";
		}
		else {
			hint = "您未充押金/绑定IC卡，请先充押金或绑定IC卡";
		}
		return hint;
	}
	
	// 返回true: 已经实名认证并且充值押金或绑定IC卡
	public boolean isDepositAndCardReady() {
		if (isCertificated == 0) {
			return false;
		}
		// Ready when depositStatus is nonzero or StringUtil.isEmpty reports cardId as not empty;
		// e.g. certified with depositStatus 0 and cardId set gives true.
		return depositStatus != 0 || !StringUtil.isEmpty(cardId);
	}
	// 是否已登录
	public boolean isLoggedIn() {
		return loggedIn;
	}
	
	public void updateAccount(JSONObject json) throws JSONException {
		// balance, deposit, score and amount are required; deposit_status and bike_status keep
		// their old values when absent.
		balance = json.getInt("balance");
		int deposit = json.getInt("deposit");
		int score = json.getInt("score");
		int freeze = json.getInt("amount");
		if (json.has("deposit_status")) {
			depositStatus = json.getInt("deposit_status"); 
		}
		if (json.has("bike_status")) {
			bikeStatus = json.getInt("bike_status"); 
		}
	}
}
