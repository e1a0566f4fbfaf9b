/*
 * Holds paging state; page_num and is_last_page are both required, or fromJson throws
 * JSONException.
 */
package com.torraren.bicyclexa.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分页信息
 */
public class PageInfo {
	public int pageNum;
	public boolean isLastPage;
	
	public static PageInfo fromJson(JSONObject json) throws JSONException {
		PageInfo pi = new PageInfo();
		pi.pageNum = json.getInt("page_num");
		pi.isLastPage = json.getBoolean("is_last_page");
		return pi;
	}
}
