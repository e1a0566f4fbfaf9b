// Stand-in for the Baidu location SDK's LocationClient: hands the listeners the fixes of Android's
// own LocationManager (GPS provider, every scan span; the last known fix at once), on the main
// thread. Coordinates pass through unconverted. Without the location permission no fix comes.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private final LocationListener gpsListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	/**
	 * Empty here; the real SDK stores this consent and needs it before a client works.
	 */
	public static void setAgreePrivacy(boolean agree) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			// Only scanSpan is read; the real SDK locates once for spans under 1000 ms, here
			// updates keep coming.
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.scanSpan, 0, gpsListener,
					Looper.getMainLooper());
			final Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (last != null) {
				new Handler(Looper.getMainLooper()).post(() -> deliver(last));
			}
		} catch (SecurityException e) {
			Log.w("LocationClient", "no location permission", e);
		}
	}

	public void stop() {
		((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(gpsListener);
	}

	private void deliver(Location location) {
		BDLocation fix = new BDLocation(BDLocation.TypeGpsLocation, location.getLatitude(),
				location.getLongitude(), location.getAccuracy());
		for (BDLocationListener listener : listeners) {
			listener.onReceiveLocation(fix);
		}
	}
}
