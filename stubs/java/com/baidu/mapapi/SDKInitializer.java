// Stand-in for the Baidu map SDK's SDKInitializer: keeps the application context that the other
// stand-ins (BitmapDescriptorFactory) read resources through.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static Context context;

	/**
	 * Records no consent, unlike the SDK.
	 */
	public static void setAgreePrivacy(Context context, boolean agree) {
	}

	public static void initialize(Context context) {
		SDKInitializer.context = context;
	}

	public static void setCoordType(CoordType type) {
	}

	/** Stand-in only: the context given to initialize. */
	public static Context getContext() {
		return context;
	}
}
