/*
 * Notice entity filled by fromJson, which sets type 1 for every notice and reads id, title,
 * content and send_time; a missing key makes org.json throw JSONException.
 */
package com.torraren.bicyclexa.model;

import app.update.DateUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/** 公告实体 */
public class Notice implements Serializable {

	/** 公告ID */
	private int id;
	/** 类型 */
	private int type;
	/** 阅读状态 */
	private int readFlag;
	/** 公告标题 */
	private String title;
	/** 公告内容 */
	private String content;
	/** 发布时间 */
	private Date sendTime;

	/**
	 * 解析公告对象
	 */
	public static Notice fromJson(JSONObject json) throws JSONException {

		Notice notice = new Notice();
		notice.setType(1);
		notice.setId(json.getInt("id"));
		notice.setTitle(json.getString("title"));
		notice.setContent(json.getString("content"));
		notice.setSendTime(json.getString("send_time"));
		return notice;
	}

	public String getContent() {
		return content;
	}

	public int getId() {
		return id;
	}

	public Date getSendTime() {
		return sendTime;
	}

	public String getTitle() {
		return title;
	}

	public int getType() {
		return type;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setReadFlag(int readFlag) {

	}

	public int getReadFlag() {
		return readFlag;
	}

	/**
	 * Stores a Date, not the text: the string is converted once by DateUtils.parseDate when set.
	 */
	public void setSendTime(String dateString) {
		sendTime = DateUtils.parseDate(dateString);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(int type) {
		this.type = type;
	}
}
