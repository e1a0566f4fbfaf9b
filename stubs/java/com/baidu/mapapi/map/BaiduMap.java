// Stand-in for the Baidu map SDK's BaiduMap: no renderer; it keeps the state the app sets and reads
// (status with bounds computed from the zoom, markers, info window, location data) and calls the
// app's listeners as a map does. Stand-in only: getMarkers, performMarkerClick and performMapClick
// let a test see the markers and tap a marker or the map.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMapStatusChangeListener {
		int REASON_GESTURE = 1;

		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChangeStart(MapStatus status, int reason);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		void onMapPoiClick(MapPoi poi);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private float maxZoom = 21;
	private float minZoom = 3;
	private MapStatus status = newStatus(new LatLng(0, 0), 12);
	final List<Marker> markers = new ArrayList<Marker>();
	private InfoWindow infoWindow;
	private boolean myLocationEnabled;
	private MyLocationData locationData;
	private MyLocationConfiguration locationConfiguration;
	private final UiSettings uiSettings = new UiSettings();
	private OnMapStatusChangeListener statusListener;
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;

	BaiduMap() {
	}

	/** The visible span is 360 / 2^zoom degrees each way around the target. */
	private static MapStatus newStatus(LatLng target, float zoom) {
		// Unlike the SDK, the view's pixel size plays no part: zoom 12 gives half = 180 / 4096,
		// about 0.044 degrees each way.
		double half = 180 / Math.pow(2, zoom);
		LatLngBounds bound = new LatLngBounds(new LatLng(target.latitude + half, target.longitude + half),
				new LatLng(target.latitude - half, target.longitude - half));
		return new MapStatus(target, zoom, bound);
	}

	public MapStatus getMapStatus() {
		return status;
	}

	/** Applies at once; the status listener hears start, change and finish from the main looper. */
	public void setMapStatus(MapStatusUpdate update) {
		final MapStatus old = status;
		MapStatus s = update.status;
		float zoom = Float.isNaN(s.zoom) ? old.zoom : Math.max(minZoom, Math.min(maxZoom, s.zoom));
		final MapStatus now = newStatus(s.target != null ? s.target : old.target, zoom);
		status = now;
		mainHandler.post(() -> {
			if (statusListener != null) {
				statusListener.onMapStatusChangeStart(old);
				statusListener.onMapStatusChange(now);
				statusListener.onMapStatusChangeFinish(now);
			}
		});
	}

	/**
	 * Applies at once through setMapStatus, where the SDK animates the change over time.
	 */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public void setMaxAndMinZoomLevel(float max, float min) {
		maxZoom = max;
		minZoom = min;
	}

	public Marker addOverlay(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public void showInfoWindow(InfoWindow window) {
		infoWindow = window;
	}

	public void hideInfoWindow() {
		infoWindow = null;
	}

	/**
	 * Only keeps the flag, where the SDK shows or hides the location layer with it.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMyLocationData(MyLocationData data) {
		locationData = data;
	}

	public MyLocationData getLocationData() {
		return locationData;
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		locationConfiguration = configuration;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	/** Stand-in only: the markers now on the map. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** Stand-in only: a tap on the marker. */
	public void performMarkerClick(Marker marker) {
		if (markerClickListener != null) {
			markerClickListener.onMarkerClick(marker);
		}
	}

	/** Stand-in only: a tap on the map where no marker is. */
	public void performMapClick(LatLng point) {
		if (mapClickListener != null) {
			mapClickListener.onMapClick(point);
		}
	}
}
