// Stand-in for the GeTui push SDK's PushManager (a push server): once initialized it gives a client
// id made once per install (a UUID kept in SharedPreferences); before that, null.
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

	private static PushManager instance;
	private boolean initialized;

	public static PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	public void initialize(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
		if (!prefs.contains("clientid")) {
			prefs.edit().putString("clientid", UUID.randomUUID().toString().replace("-", "")).commit();
		}
		initialized = true;
	}

	public String getClientid(Context context) {
		if (!initialized) {
			return null;
		}
		return context.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE).getString("clientid", null);
	}
}
