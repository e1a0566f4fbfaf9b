/*
 * Builds one service point, with its place and bike counts, from a single JSON object in a server
 * answer.
 */
package com.torraren.bicyclexa.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The optional fields stay 0 or null when their keys are absent.
 */
public class Terminal {
	public String pointNo;
	public String name;
	public double longitude;
	public double latitude;
	public String address;	
	public int isOnline;			// 是否在线
	public int bikeTotal; 			// um_total
	public int bikeAvailable; 		// um_available
	public int bikeReceive; 		// um_receive
	public int bikePiernum; 		// um_piernum
	public int bikeVirtual; 		// um_virtual
	public int type; 				// 列表类型
	
	public static Terminal fromJson(JSONObject json) throws JSONException {
		Terminal bp = new Terminal();
		// getString and getInt throw JSONException when a key is absent, so point_no, name,
		// longitude, latitude, status, um_total and um_available are required. The other keys are
		// checked with has first.
		bp.pointNo = json.getString("point_no");
		bp.name = json.getString("name");
		// Coordinates arrive as strings; Double.valueOf throws NumberFormatException on
		// non-numeric text.
		bp.longitude = Double.valueOf(json.getString("longitude"));
		// Like longitude, a string such as "30.27" becomes 30.27.
		bp.latitude = Double.valueOf(json.getString("latitude"));
		if (json.has("address")) {
			bp.address = json.getString("address");
		}
		// status is still required, so a point without it throws JSONException.
		int status = json.getInt("status");	// 没有用
		if (json.has("is_online")) {
			bp.isOnline = json.getInt("is_online");
		}
		bp.bikeTotal = json.getInt("um_total");
		bp.bikeAvailable = json.getInt("um_available");
		if(json.has("um_receive")){
			bp.bikeReceive = json.getInt("um_receive");
		}
		if(json.has("um_piernum")){
			bp.bikePiernum = json.getInt("um_piernum");
		}
		if(json.has("um_virtual")){
			bp.bikeVirtual = json.getInt("um_virtual");
		}		
		if(json.has("type")){
			bp.type = json.getInt("type");
		}
		return bp;
	}
}
