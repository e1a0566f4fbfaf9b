// Stand-in for the Alipay SDK's PayTask (billing): answers unpaid ("6001", the user cancelled)
// unless a test's own call to setPaidForTest set it paid ("9000").
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

	private static boolean paid;

	public PayTask(Activity activity) {
	}

	/** For tests only; nothing in the app calls it. */
	public static void setPaidForTest(boolean paid) {
		PayTask.paid = paid;
	}

	/**
	 * Ignores both arguments; the real payV2 runs Alipay checkout for orderInfo.
	 */
	public Map<String, String> payV2(String orderInfo, boolean showLoading) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", paid ? "9000" : "6001");
		result.put("result", "");
		result.put("memo", paid ? "" : "用户取消");
		return result;
	}
}
