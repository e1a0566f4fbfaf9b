/*
 * Shows bike stations on a Baidu map around the device location or the map centre, lets the user
 * pick one to see its status, search by station number or place name, and start walking navigation
 * to it. Location fixes, finished map moves and searches all funnel into queryTerminals, whose web
 * callback posts message 102 or 103 to the handler, and dispatchMessage then redraws markers
 * through showTerminals. Shared fields tie the steps together: markerTerminals maps each drawn
 * marker to its station, selectedTerminal drives the bottom panel and info window, and
 * lastQueryLocation, mapMoved and viewSpan decide whether a finished move reloads. initMap creates
 * baiduMap, the location client, the listeners and the panel views that the other methods use.
 */
package com.torraren.bicyclexa;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.baidu.mapapi.overlayutil.WalkingRouteOverlay;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.IndoorRouteResult;
import com.baidu.mapapi.search.route.MassTransitRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.mapapi.walknavi.WalkNavigateHelper;
import com.baidu.mapapi.walknavi.adapter.IWEngineInitListener;
import com.baidu.mapapi.walknavi.adapter.IWRoutePlanListener;
import com.baidu.mapapi.walknavi.model.WalkRoutePlanError;
import com.baidu.mapapi.walknavi.params.WalkNaviLaunchParam;
import com.baidu.mapapi.walknavi.params.WalkRouteNodeInfo;
import com.torraren.bicyclexa.model.Terminal;
import com.torraren.bicyclexa.model.UserInfo;
import com.torraren.bicyclexa.service.WebService;
import com.torraren.bicyclexa.storage.SearchHistory;
import com.torraren.widget.LoadingDialog;

import app.update.StringUtil;
import app.update.AppLogger;
import app.update.VersionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TerminalMapActivity extends BaseActivity implements SensorEventListener, OnGetRoutePlanResultListener {

	private MapView mapView = null;
	private BaiduMap baiduMap = null;
	/**
	 * Receives location fixes once initMap registers it with locationClient.
	 */
	private BaiduLocationListener locationListener = new BaiduLocationListener();
	private LocationClient locationClient = null;
	private MyLocationConfiguration.LocationMode locationMode;
	BitmapDescriptor locationIcon;
	/**
	 * While true, each later location fix recenters the map; a finished user gesture or a picked
	 * search result clears it, and relocate sets it again.
	 */
	boolean followLocation = true;
	/**
	 * Set at the start of each map status change from its reason, so the finish callback knows
	 * whether the user dragged the map.
	 */
	private boolean gestureMove;
	/**
	 * Lets the first usable fix call moveToLocation, which zooms, queries and places the centre
	 * marker; later fixes only recenter.
	 */
	boolean firstLocate = true;
	/**
	 * Holds only the station markers drawn by showTerminals, so marker clicks can map back to a
	 * station; the centre marker and route overlays are not in it.
	 */
	private Map<Marker, Terminal> markerTerminals = new HashMap<Marker, Terminal>();
	/**
	 * Drives the bottom panel, the info window and walking navigation; matched by pointNo, so a
	 * reload can swap in a fresh object for the same station.
	 */
	private Terminal selectedTerminal = null;
	/**
	 * Created lazily by moveToLocation and moved to follow the map centre unless navigating.
	 */
	private Marker centerMarker = null;
	UserInfo userInfo = null;
	RoutePlanSearch routePlanSearch = null; // 路线搜索模块
	WalkingRouteResult walkingRouteResult = null;
	RouteLine routeLine = null;
	OverlayManager routeOverlay = null;
	/**
	 * Gates both the centre marker and the creation of routePlanSearch in initMap.
	 */
	private boolean showCenterMarker = true;

	LinearLayout toastLayout = null;
	/**
	 * Walking route results are ignored unless this is true, and resetSelection clears it.
	 */
	boolean navigating = false;
	/**
	 * Starting zoom for moveToLocation; onMapStatusChange overwrites it with the live zoom.
	 */
	float zoomLevel = 18;
	// 纵向距离扩展到横向距离的比例
	private static final float ZOOM_EXTEND_N = 8;

	BitmapDescriptor terminalNormalIcon = BitmapDescriptorFactory
			.fromResource(R.drawable.map_terminal_normal);
	BitmapDescriptor terminalErrorIcon = BitmapDescriptorFactory
			.fromResource(R.drawable.map_terminal_error);
	BitmapDescriptor terminalEmptyIcon = BitmapDescriptorFactory
			.fromResource(R.drawable.map_terminal_empty);
	BitmapDescriptor terminalFullIcon = BitmapDescriptorFactory
			.fromResource(R.drawable.map_terminal_full);
	BitmapDescriptor terminalVNormalIcon = BitmapDescriptorFactory
			.fromResource(R.drawable.map_terminal_v_normal);
	BitmapDescriptor terminalVEmptyIcon = BitmapDescriptorFactory
			.fromResource(R.drawable.map_terminal_v_empty);
	BitmapDescriptor terminalVErrorIcon = BitmapDescriptorFactory
			.fromResource(R.drawable.map_terminal_v_error);
	BitmapDescriptor terminalSpecialIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_terminal_special);
	BitmapDescriptor gateNormalIcon = BitmapDescriptorFactory
			.fromResource(R.drawable.map_gate_normal);
	BitmapDescriptor gateErrorIcon = BitmapDescriptorFactory
			.fromResource(R.drawable.map_gate_error);
	BitmapDescriptor gateEmptyIcon = BitmapDescriptorFactory
			.fromResource(R.drawable.map_gate_empty);
	BitmapDescriptor localIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_local);
	BitmapDescriptor terminalCardIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_terminal_card);
	BitmapDescriptor terminalCompanyIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_terminal_company);
	/**
	 * Centre of the last nearby query, compared by shouldReload to skip reloads after small moves.
	 */
	private LatLng lastQueryLocation = null;
	private SensorManager sensorManager;
	private Sensor compassSensor;
	/**
	 * Latest compass azimuth from onSensorChanged, copied into the direction of each location fix.
	 */
	private float heading = 0f;
	InfoWindow infoWindow;

	// 终点信息layout
	protected LinearLayout terminalLayout;
	// 终点名称
	private TextView terminalNameView;
	// 终点编号
	private TextView terminalNoView;
	// 终点车辆
	private TextView bikeAvailableView;
	// 所剩车位描述
	private TextView bikeAvailableTitleView;
	// 终点虚拟车辆
	private TextView terminalAvailableView;
	// 详情块
	private LinearLayout terminalDetailLayout;

	protected SuggestionAdapter suggestionAdapter;
	
	// 导航对象
	private WalkNaviLaunchParam naviLaunchParam;

	/**
	 * Tracks the map centre after moves, the picked suggestion, or the last relocate fix;
	 * resetSelection puts the centre marker back here.
	 */
	private LatLng currentLocation; // 当前位置
	
	/**
	 * Runs on the handler thread, so the web callbacks reach the map and views only through these
	 * messages.
	 */
	@Override
	protected void dispatchMessage(Message msg) {
		switch (msg.what) {
			// 站点查询成功
			case 102:
				// arg1 is 1 for a keyword search and 2 for a nearby query, as set in
				// queryTerminals.
				showTerminals((List<Terminal>) msg.obj, msg.arg1);
				break;
			// 站点查询失败
			case 103:
				// Only a failed keyword search clears the markers and goes through the
				// forced-logout handling; a failed nearby query leaves the current markers shown.
				if (msg.arg1 == 1){
					clearTerminalMarkers( null);
					handleForcedLogout(msg.arg2, (String)msg.obj);
				}					
				break;
		}
		// Every message, handled here or not, is also passed on to the base class.
		super.dispatchMessage(msg);
	}
	
	private void centerOnTerminal(Terminal terminal){
		LatLng center = new LatLng(terminal.latitude, terminal.longitude);
		moveMapCenter(center);
	}
	
	/**
	 * Jumps without animation and keeps the current zoom, unlike moveToLocation, which animates
	 * and also sets zoomLevel.
	 */
	private void moveMapCenter(LatLng center){
		MapStatus.Builder statusBuilder = new MapStatus.Builder();
		statusBuilder.target(center);
		MapStatusUpdate updater = MapStatusUpdateFactory.newMapStatus(statusBuilder.build());
		baiduMap.setMapStatus(updater);
		
	}

	/**
	 * Removes every station marker from the map before emptying the lookup map, so no marker stays
	 * drawn without a station behind it.
	 */
	private void clearTerminalMarkers(View v){
		for (Marker m : markerTerminals.keySet()){			
			m.remove();
		}
		markerTerminals.clear();
	}
	
	/**
	 * Used for the first fix and the initial city centre: it animates to the point at zoomLevel,
	 * starts a nearby query there and places the centre marker.
	 */
	private void moveToLocation(LatLng location) {
		MapStatus.Builder statusBuilder = new MapStatus.Builder();
		statusBuilder.target(location).zoom(zoomLevel);
		MapStatusUpdate updater = MapStatusUpdateFactory.newMapStatus(statusBuilder.build());
		baiduMap.animateMapStatus(updater);

		// Goes straight to queryTerminalsNear, so it bypasses shouldReload and leaves
		// lastQueryLocation unchanged.
		queryTerminalsNear((float) location.longitude, (float) location.latitude, null);

		// zIndex 9 puts the centre marker above station markers from the first ten list positions,
		// which showTerminals numbers from zero upwards.
		if (showCenterMarker) {
			if (centerMarker == null) {
				MarkerOptions overlayOptions = new MarkerOptions()
						.position(location)
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.map_local))
						.zIndex(9);
				centerMarker = (Marker) (baiduMap.addOverlay(overlayOptions));
			} else {
				centerMarker.setPosition(location);
			}
		}
	}

	/**
	 * A null station gets the plain local icon; any type not listed keeps the normal station icon.
	 */
	private BitmapDescriptor getTerminalIcon(Terminal terminal) {
		if (terminal == null){
			return localIcon;
		}
		BitmapDescriptor icon = terminalNormalIcon;
		// Checks run in a fixed order, so an offline station shows its error icon even when it is
		// also empty or full; for type 0, a station that is online with bikes and free docks keeps
		// the normal icon.
		switch (terminal.type) {
		case 0: // 自行车站点
			if (terminal.isOnline == 0)
				icon = terminalErrorIcon;
			else if (terminal.bikePiernum == 0)
				icon = terminalEmptyIcon;
			else if (terminal.bikeReceive == 0)
				icon = terminalFullIcon;
			break;
		case 1: // 电动车站点
			if (terminal.isOnline == 0)
				icon = terminalVErrorIcon;
			else if (terminal.bikeAvailable == 0)
				icon = terminalVEmptyIcon;
			else {
				icon = terminalVNormalIcon;
			}
			break;

		case 4: // 闸机站点
			if (terminal.isOnline == 0)
				icon = gateErrorIcon;
			else if (terminal.bikePiernum == 0)
				icon = gateEmptyIcon;
			else {
				icon = gateNormalIcon;
			}
			break;
		case 3: // 办卡点
			icon = terminalCardIcon;
			break;
		case 2:
			icon = terminalSpecialIcon;
			break;
		case 5:
			icon = terminalCompanyIcon;
			break;
		}
		return icon;
	}

	/**
	 * A blank searchkey makes this a nearby query, and a non-blank one a search by station number;
	 * the result reaches dispatchMessage as 102 on success or 103 on error.
	 */
	private void queryTerminals(String searchkey, float longitude,
			float latitude, final Dialog loadingDialog) {
		if (userInfo == null){
			return;
		}
		
		AppLogger.debug("getTerminals " + longitude + "," + latitude + "   Ranger:" + viewSpan);
		// The range grows with viewSpan: the default 0.01 gives 2, while a viewSpan of 0.004 gives
		// 0.8, which truncates to 0 and is raised to the minimum of 1.
		int range = (int)(viewSpan * 200);
		if (range == 0){
			range = 1;
		}
		// The callback may run off the main thread, so it only dismisses the dialog and posts to
		// the handler, leaving all map work to dispatchMessage.
		WebService.getInstance().searchTerminal(userInfo.getUserIdText(), searchkey, longitude, latitude, range, 1, new WebService.ResultCallback() {

			@Override
			public void onSuccess(Object obj) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				Message msg = handler
						.obtainMessage(102);
				msg.obj = obj;
				// Both callbacks tag the message the same way so dispatchMessage and showTerminals
				// can tell a keyword search from a nearby query.
				msg.arg1 = (StringUtil.isBlank(searchkey))? 2 : 1;
				handler.sendMessage(msg);

			}

			@Override
			public void onError(int err, String errorMsg) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				Message msg = handler
						.obtainMessage(103);
				msg.obj = errorMsg;
				msg.arg1 = (StringUtil.isBlank(searchkey))? 2 : 1;
				msg.arg2 = err;
				handler.sendMessage(msg);

			}
		});
	}

	/**
	 * Keeps the key in the search history and in lastSearchKey, which showTerminals compares with
	 * each pointNo to find the station to center on; the coordinates are passed as zero because
	 * the key drives this query.
	 */
	private void searchTerminals(String searchkey, final Dialog loadingDialog) {
		SearchHistory.getInstance().addEntry(searchkey);
		lastSearchKey = searchkey;
		// 开始查询
		queryTerminals(searchkey, 0, 0, loadingDialog);

	}

	/**
	 * Nearby queries send an empty key, so their results carry search mode 2 and never trigger the
	 * "not found" toast.
	 */
	private void queryTerminalsNear(float longitude, float latitude,
			Dialog loadingDialog) {
		queryTerminals("", longitude, latitude, loadingDialog);
	}

	protected String lastSearchKey;

	/**
	 * Reloads when there is no previous query, when the zoom changed, or when the centre moved at
	 * least viewSpan / ZOOM_EXTEND_N degrees on either axis.
	 */
	private boolean shouldReload(LatLng last, LatLng current) {
		if (last == null) {
			return true;
		}
		// mapMoved is set only by zoom changes, since a new zoom changes viewSpan and so the query
		// range.
		if (mapMoved) {
			return true;
		}
		// 纵向的改变放大比例
		float delta = (float) Math.max(Math.abs(last.latitude - current.latitude), Math.abs(last.longitude - current.longitude));
		// With viewSpan 0.01, a move of 0.001 degrees gives 0.008, below 0.01, so no reload; a
		// move of 0.002 gives 0.016 and reloads.
		return !(delta * ZOOM_EXTEND_N < viewSpan);
	}

	/**
	 * Set by onMapStatusChange and cleared by loadTerminalsAtCenter once it has queried.
	 */
	boolean mapMoved = false;
	/**
	 * Twice the larger side of the visible bounds in degrees, recomputed on each zoom change; it
	 * feeds both the query range and the reload threshold.
	 */
	float viewSpan = 0.01f;

	/**
	 * Needs a selected station and a location fix, since both are read directly. It fills
	 * naviLaunchParam first because launchWalkNavi reads that field once the engine has started.
	 */
	public void navigateToTerminal(){
		MyLocationData locationData = baiduMap.getLocationData();

		// 构建WalkNaviLaunchParam
		WalkRouteNodeInfo stNode = new WalkRouteNodeInfo();
		LatLng terminalPos = new LatLng(selectedTerminal.latitude,
				selectedTerminal.longitude);
		LatLng startPos = new LatLng(locationData.latitude,
				locationData.longitude);
		double distance = DistanceUtil.getDistance(startPos, terminalPos);
		// Walking guidance is refused past 30000 as measured by DistanceUtil, with a toast saying
		// the station is too far to walk to.
		if (distance > 30000){
			postToast("距离太远，无法步行到达");
			return;
		}
		stNode.setLocation(startPos);
		WalkRouteNodeInfo edNode = new WalkRouteNodeInfo();
		edNode.setLocation(terminalPos);
		naviLaunchParam = new WalkNaviLaunchParam().startNodeInfo(stNode)
				.endNodeInfo(edNode);

		naviLaunchParam.extraNaviMode(0);
		try {
			// Route planning waits for the engine's success callback; on failure the engine is
			// released again.
			WalkNavigateHelper.getInstance().initNaviEngine(this,
					new IWEngineInitListener() {
						@Override
						public void engineInitSuccess() {
							Log.d("Umbrella", "WalkNavi engineInitSuccess");
							launchWalkNavi();
						}

						@Override
						public void engineInitFail() {
							Log.d("Umbrella", "WalkNavi engineInitFail");
							WalkNavigateHelper.getInstance().unInitNaviEngine();
						}
					});
		} catch (Exception e) {
			Log.d("Umbrella", "startBikeNavi Exception");
			e.printStackTrace();
		}
	}

	/**
	 * Uses the naviLaunchParam left by navigateToTerminal; a planned route opens the guidance
	 * screen, and a failed plan is only logged.
	 */
	private void launchWalkNavi() {
		WalkNavigateHelper.getInstance().routePlanWithRouteNode(naviLaunchParam,
				new IWRoutePlanListener() {
					@Override
					public void onRoutePlanStart() {
						Log.d("Umbrella", "WalkNavi onRoutePlanStart");
					}

					@Override
					public void onRoutePlanSuccess() {
						Log.d("Umbrella", "onRoutePlanSuccess");
						Intent intent = new Intent();
						intent.setClass(TerminalMapActivity.this,
								WNaviGuideActivity.class);
						startActivity(intent);
					}

					@Override
					public void onRoutePlanFail(WalkRoutePlanError walkRoutePlanError) {
						Log.d("Umbrella", "WalkNavi onRoutePlanFail");
					}
				});
	}

	/**
	 * Rebuilds every station marker from the latest result and refreshes the selected station's
	 * panel if it is still present; for a keyword search it also centers on the station whose
	 * pointNo equals the search key.
	 */
	private void showTerminals(List<Terminal> terminals, int searchMode) {
		// An empty keyword result returns before the old markers are cleared, so the map keeps
		// what it showed.
		if (searchMode == 1) {
			if (terminals.size() == 0){
				postToast( "没有找到");
				return;
			}
		}
		Terminal target = null;
		clearTerminalMarkers(null);
		Log.i("Umbrella", "updateOverlay count:" + terminals.size());
		if ((terminals == null || terminals.size() == 0)){
			if (terminals == null){
				terminals = new ArrayList<Terminal>();
			}
		}

		// Markers get zIndex 0, 1, 2 and so on in list order, so later stations draw above earlier
		// ones where they overlap.
		int index = 0;
		for (Terminal t : terminals) {
			LatLng latlng = new LatLng(t.latitude, t.longitude);
			MarkerOptions options = new MarkerOptions()
					.position(latlng)
					.title(t.name)
					.icon(getTerminalIcon(t))
					.perspective(false)
					.zIndex(index++);
			Marker marker = (Marker) (baiduMap.addOverlay(options));

			markerTerminals.put(marker, t);
			// Matching by pointNo lets the panel pick up fresh counts after a reload.
			if ((selectedTerminal != null)
					&& (selectedTerminal.pointNo.compareTo(t.pointNo) == 0)) {
				// 更新选中站点
				selectedTerminal = t;
				showTerminalInfo(selectedTerminal);
			}
			// Only an exact pointNo match counts; a partial number never becomes the target.
			if (searchMode == 1) {
				if (lastSearchKey.compareTo(t.pointNo) == 0) {
					target = t;
				}
			}

		}

		// Turning off followLocation stops the next location fix from dragging the map away from
		// the found station.
		if (target != null) {
			centerOnTerminal(target);
			followLocation = false;
		}
	}

	/**
	 * Fills the bottom panel for one station: the text colour and status hint follow the same
	 * precedence as getTerminalIcon, and types 2, 3 and 5 hide the detail block and the hint.
	 */
	private void showTerminalInfo(final Terminal t) {
		String address = t.address;
		if (address == null){
			address = t.name;
		}
		int color = getResources().getColor(R.color.color_blue);
		String hint = " 站点正常";
		switch (t.type) {
		case 0: // 自行车站点
			terminalDetailLayout.setVisibility(View.VISIBLE);
			bikeAvailableTitleView.setVisibility(View.VISIBLE);
			bikeAvailableView.setVisibility(View.VISIBLE);
			
			if (t.isOnline == 0) {   // 离线
				color = getResources().getColor(R.color.color_red);
				hint = "站点异常（网络异常或停电）";
			} else if (t.bikePiernum == 0) {
				color = getResources().getColor(R.color.color_green);
				hint = " 站点空架";
			} else if (t.bikeReceive == 0) {
				color = getResources().getColor(R.color.color_yellow);
				hint = " 站点满架";
			} else {
				color = getResources().getColor(R.color.color_blue);
			}
			break;
		case 1: // 电动车站点
			terminalDetailLayout.setVisibility(View.VISIBLE);
			bikeAvailableTitleView.setVisibility(View.GONE);
			bikeAvailableView.setVisibility(View.GONE);

			if (t.isOnline == 0) {
				color = getResources().getColor(R.color.color_red);
				hint = " 站点异常";
			} else if (t.bikeAvailable == 0) {
				color = getResources().getColor(R.color.color_green);
				hint = " 站点无车";
			} else {
				color = getResources().getColor(R.color.color_blue);
			}
			break;
		case 3: // 办卡点
			terminalDetailLayout.setVisibility(View.GONE);
			hint = "";
			break;

		case 4: // 闸机站点
			terminalDetailLayout.setVisibility(View.VISIBLE);
			bikeAvailableTitleView.setVisibility(View.GONE);
			bikeAvailableView.setVisibility(View.GONE);
			
			if (t.isOnline == 0) {
				color = getResources().getColor(R.color.color_red);
				hint = " 站点异常";
			} else if (t.bikePiernum == 0) {
				color = getResources().getColor(R.color.color_green);
				hint = " 站点无车";
			} else {
				color = getResources().getColor(R.color.color_blue);
			}
			break;
		case 5:
			terminalDetailLayout.setVisibility(View.GONE);
			hint = "";
			break;
		case 2:
			terminalDetailLayout.setVisibility(View.GONE);
			hint = "";
			break;
		default:
			hint = "";
			break;
		}
		
		terminalNameView.setText(address + hint);
		terminalNameView.setTextColor(color );
		terminalNoView.setText(getTail(t.pointNo, 6));
		// Writes back into the station object: with 12 bikes and 10 docks in total the row reads
		// 10/0/10, and the stored values stay clamped.
		if (t.bikePiernum > t.bikeTotal){
			t.bikePiernum = t.bikeTotal;
			t.bikeReceive = 0;
		}
		bikeAvailableView.setText(String.format("%d/%d/%d", t.bikePiernum, t.bikeReceive, t.bikeTotal));
		terminalAvailableView.setText(Integer.toString(t.bikeVirtual));
		terminalLayout.setVisibility(View.VISIBLE);

		toastLayout = null;
		// A fresh info window is inflated each time; the offset of -100 places it above the
		// station point.
		toastLayout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.layout_maptoast, null);
		if (toastLayout != null) {
			TextView toastText = (TextView) toastLayout
					.findViewById(R.id.tv_name);
			toastText.setText(t.name);

			infoWindow = null;
			LatLng ll = new LatLng(t.latitude, t.longitude);

			infoWindow = new InfoWindow(toastLayout, ll /* point */, -100);
			// 显示InfoWindow
			baiduMap.showInfoWindow(infoWindow);
		}
	}

	/**
	 * Keeps only the last digits characters: "610012345" with 6 gives "012345", and numbers of six
	 * characters or fewer come back unchanged.
	 */
	private String getTail(String pointNo, int digits) {
		if (pointNo.length() > digits) {
			return pointNo.substring(pointNo.length() - digits,
					pointNo.length());
		}
		return pointNo;
	}

	// 清空站点选择
	public void resetSelection() {
		// Clears the station, the navigation flag, the panel, any drawn route and the info window;
		// callers that then choose a new station, such as the marker click listener, must set
		// selectedTerminal after this call.
		selectedTerminal = null;
		navigating = false;
		terminalLayout.setVisibility(View.GONE);
		if (routeOverlay != null){
			routeOverlay.removeFromMap();
		}
		baiduMap.hideInfoWindow();
		if (showCenterMarker) {
			if (centerMarker != null && currentLocation != null)
				centerMarker.setPosition(currentLocation);
		}
	}

	protected List<SuggestionResult.SuggestionInfo> suggestions = new ArrayList<SuggestionResult.SuggestionInfo>();
	protected SuggestionSearch suggestionSearch = null;
	protected AutoCompleteTextView searchInput = null;

	protected ImageView clearSearchButton = null;
	

	// 快速定位到当前位置
	protected void relocate() {
		// Recenters on the latest fix, if one exists, and turns following back on; with no fix and
		// no earlier centre it returns before clearing the selection.
		if (baiduMap == null)
			return;
		followLocation = true;
		// 定位到当前位置
		MyLocationData locData = baiduMap.getLocationData();
		if (locData != null) {
			currentLocation = new LatLng(locData.latitude, locData.longitude);
			moveMapCenter(currentLocation);
		}
		if (currentLocation == null){
			return;
		}
		if (showCenterMarker) {
			if (centerMarker != null && !navigating) {
				centerMarker.setPosition(currentLocation);
			}
		}

		// Also runs when the marker was not moved, so the panel, route and info window are always
		// cleared.
		resetSelection();
	}
	
	/**
	 * Wires the search box: numeric input searches stations by number on the search key, while
	 * other text asks the suggestion service for places and a picked place reloads stations around
	 * it.
	 */
	protected void initSearch(){
		searchInput = (AutoCompleteTextView) findViewById(R.id.searchkey);
		if (searchInput == null)
			return;
		suggestionSearch = SuggestionSearch.newInstance();
		suggestionSearch
				.setOnGetSuggestionResultListener(new OnGetSuggestionResultListener() {

					@Override
					public void onGetSuggestionResult(SuggestionResult result) {
						if (result == null || result.getAllSuggestions() == null) {
							return;
						}
						// The adapter reads the shared suggestions field, so it is replaced before
						// a new adapter is set on the box.
						suggestions = result.getAllSuggestions();
						SuggestionAdapter sugAdapter = new SuggestionAdapter(
								TerminalMapActivity.this);
						searchInput.setAdapter(sugAdapter);
						sugAdapter.notifyDataSetChanged();

					}
				});
		clearSearchButton = (ImageView) findViewById(R.id.btn_search_del);
		clearSearchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchInput.setText("");
			}
		});

		suggestionAdapter = new SuggestionAdapter(this);
		searchInput.setAdapter(suggestionAdapter);
		// A threshold of 1 lets the dropdown appear after the first typed character.
		searchInput.setThreshold(1);
		searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the same suggestions list the adapter showed, so this stays in
				// step only while that list is unchanged.
				SuggestionResult.SuggestionInfo info = suggestions.get(position);
				if (info.pt == null) {
					return;
				}
				followLocation = false;
				currentLocation = info.pt;
				moveMapCenter(currentLocation);
				
				Dialog  loadDialog = LoadingDialog.createLoadingDialog(TerminalMapActivity.this, "");
				loadDialog.show();
				// Passes the picked point through shouldReload, so a spot close to the last query
				// may not load again.
				loadTerminalsAtCenter(currentLocation, loadDialog);
				
				// Clearing the box also fires the text watcher, whose empty-text check makes it
				// skip a suggestion request.
				searchInput.setText("");

			}

		});
		 searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
         {
             @Override
             public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
             {
                 if (actionId==EditorInfo.IME_ACTION_SEARCH)
                 {
                     String keyWord = v.getText().toString();
                     // 纯数字按站点编号搜索
                     if (VersionUtil.isNumeric(keyWord)){
                    	 final Dialog loadingDialog = LoadingDialog.createLoadingDialog( TerminalMapActivity.this, "" );
                    	 loadingDialog.show();
                    	 searchTerminals(keyWord, loadingDialog);
                     }
                 }
                 // Returning false leaves the key event to the default editor handling after the
                 // search has started.
                 return false;
             }
         });

		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int start,
					int before, int count) {
				if (charSequence.length() <= 0) {
					return;
				}
				// Numeric text is kept for station-number search, so no place suggestions are
				// requested for it.
				if (VersionUtil.isNumeric(charSequence.toString())){
					return;
				}
				// Suggestions are limited to the city of Xi'an.
				suggestionSearch
						.requestSuggestion(new SuggestionSearchOption()
								.keyword(charSequence.toString())
								.citylimit(true).city("西安"));
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence,
					int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
	}

	/**
	 * Adapter for the search dropdown; it reads the activity's suggestions list directly rather
	 * than a copy, so its count follows whatever list is current.
	 */
	private class SuggestionAdapter extends BaseAdapter implements Filterable {

		Context context;

		public SuggestionAdapter(Context context) {
			super();
			this.context = context;
		}

		@Override
		public int getCount() {
			return suggestions.size();
		}

		@Override
		public Object getItem(int position) {
			return suggestions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SuggestionResult.SuggestionInfo suggestion = (SuggestionResult.SuggestionInfo) getItem(position);
			LayoutInflater inflater = LayoutInflater.from(context);
			int resid = R.layout.item_suggest;
			SuggestionViewHolder holder = null;
			// New rows are inflated once and their two text views cached in the tag, so reused
			// rows skip the lookups.
			if (convertView == null) {
				convertView = inflater.inflate(resid, null);
				holder = new SuggestionViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.tv_suggest_title);
				holder.subtitle = (TextView) convertView
						.findViewById(R.id.tv_suggest_subtitle);
				convertView.setTag(holder);
			} else {
				holder = (SuggestionViewHolder) convertView.getTag();
			}

			holder.title.setText(suggestion.key);
			// The subtitle is the city and district joined with no separator.
			holder.subtitle.setText(suggestion.city + suggestion.district);
			return convertView;
		}

		@Override
		public Filter getFilter() {
			return new SuggestionFilter();
		}

		class SuggestionFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		}

		class SuggestionViewHolder {
			TextView title;
			TextView subtitle;
		}


	}

	/**
	 * Walking route overlay drawn by onGetWalkingRouteResult and kept in routeOverlay so
	 * resetSelection can remove it.
	 */
	private class WalkRouteOverlay extends WalkingRouteOverlay {

		public WalkRouteOverlay(BaiduMap baiduMap) {
			super(baiduMap);
		}
		
		@Override
		public BitmapDescriptor getTerminalMarker() {
			return null;
		}

		@Override
		public BitmapDescriptor getStartMarker() {
			return null;
		}
	}
	
	// 初始化地图
	public void initMap() {
		// Zoom is limited to levels 8 through 20, and the location client is set up before the map
		// listeners so fixes can arrive as soon as it starts.
		locationMode = MyLocationConfiguration.LocationMode.NORMAL;
		mapView = (MapView) findViewById(R.id.bmapView);
		baiduMap = mapView.getMap();
		baiduMap.setMyLocationEnabled(true);
		// Privacy consent is given before the LocationClient is built below.
		LocationClient.setAgreePrivacy(true);
		baiduMap.setMaxAndMinZoomLevel(20, 8);

		try {
			if (locationClient != null) { // the idle view is shown again after a ride
				locationClient.stop();
			}
			locationClient = new LocationClient(this);
		} catch (Exception e) {
			Log.i("bb", e.getLocalizedMessage());
			e.printStackTrace();
		}
		locationClient.registerLocationListener(locationListener);

		// Asks for GPS, bd09ll coordinates and a fix every 5000 ms; only GPS and network fixes are
		// used by the listener.
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(5000); // 五秒刷一次地址
		locationClient.setLocOption(option);
		locationClient.start();

		// Removing index 1 shifts later children down one place, so the second call removes the
		// child that was at index 3 before.
		mapView.removeViewAt(1);
		mapView.removeViewAt(2);
		mapView.showZoomControls(false);

		UiSettings settings = baiduMap.getUiSettings();
		settings.setRotateGesturesEnabled(false);
		settings.setOverlookingGesturesEnabled(false);

		locationIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_position);

		// Uses the configured mode with direction shown and the custom position icon.
		MyLocationConfiguration config = new MyLocationConfiguration(locationMode, true, locationIcon, 0, 0);

		baiduMap.setMyLocationConfigeration(config);
		baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

			@Override
			public void onMapStatusChangeStart(MapStatus mapstatus) {

			}

			@Override
			public void onMapStatusChangeStart(MapStatus status, int reason) {
				// Only gesture-driven moves later stop following, so programmatic recentering does
				// not turn it off.
				gestureMove = reason == REASON_GESTURE;
			}

			// Fires during moves; only a zoom change of more than 0.000001 recomputes viewSpan.
			// Example: bounds spanning 0.02 by 0.03 degrees give a viewSpan of 0.06.
			public void onMapStatusChange(MapStatus mapstatus) {
				float newLevel = mapstatus.zoom;
				if (Math.abs(zoomLevel - newLevel) > 0.000001) {
					zoomLevel = newLevel;
					LatLngBounds bounds = baiduMap.getMapStatus().bound;
					LatLng ne = bounds.northeast;
					LatLng sw = bounds.southwest;
					double deltaLat = ne.latitude - sw.latitude;
					double deltaLon = ne.longitude - sw.longitude;
					float coe = 2.0f;
					viewSpan = coe * (float) Math.max(deltaLat, deltaLon);
					mapMoved = true;
				}
			}

			// Each finished move goes through loadTerminalsAtCenter, where shouldReload may skip
			// the query, then records the new centre.
			public void onMapStatusChangeFinish(MapStatus mapstatus) {
				loadTerminalsAtCenter(null, null);
				// A finished move by the user's gesture stops following the device location until
				// relocate turns it back on.
				if (gestureMove) {
					followLocation = false;
				}
				currentLocation = mapstatus.target;
				if (showCenterMarker) {
					if (centerMarker != null){
						if (!navigating) {
							centerMarker.setPosition(currentLocation);
						}
					}
				}

			}
		});

		baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public void onMapPoiClick(MapPoi arg0) {
			}

			@Override
			public void onMapClick(LatLng arg0) {
				// Tapping empty map space clears the current selection.
				resetSelection();
			}
		});

		// Returning true in every case consumes the click, so markers outside markerTerminals do
		// nothing, and tapping the selected station again leaves the panel as it is.
		baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				Terminal t = markerTerminals.get(marker);
				if (t == null) {
					return true;
				}
				if ((selectedTerminal == null)
						|| (selectedTerminal.pointNo.compareTo(t.pointNo)) != 0) {
					resetSelection();
					selectedTerminal = t;
					showTerminalInfo(t);
				}
				return true;
			}
		});

		// 初始化中心位置: 西安
		moveToLocation(new LatLng(34.265728, 108.953452));

		// Route search is created only while the centre marker is shown; a failure leaves it null,
		// and onDestroy checks for null.
		if (showCenterMarker) {			
			try {
				routePlanSearch = RoutePlanSearch.newInstance();
				routePlanSearch.setOnGetRoutePlanResultListener(this);
			} catch (Exception e) {
				e.printStackTrace();
				routePlanSearch = null;
			}
		}

		// The orientation sensor supplies the compass heading; on devices without it, heading
		// stays at 0.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		if (sensorManager != null) {
			compassSensor = sensorManager
					.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		}
		if (compassSensor != null) {
			sensorManager.registerListener(this, compassSensor,
					SensorManager.SENSOR_DELAY_UI);
		}
		// Search and panel views are looked up after the map is set up; showTerminalInfo and
		// resetSelection need them.
		initSearch();
		// bottom banner
		terminalLayout = (LinearLayout) findViewById(R.id.ll_terminal);
		terminalNameView = (TextView) findViewById(R.id.tv_terminal_name);
		terminalNoView = (TextView) findViewById(R.id.tv_terminal_no);
		bikeAvailableView = (TextView) findViewById(R.id.tv_bike_available);
		terminalAvailableView = (TextView) findViewById(R.id.tv_terminal_available);
		bikeAvailableTitleView = (TextView) findViewById(R.id.tv_bike_available_title);
		terminalDetailLayout = (LinearLayout) findViewById(R.id.ll_terminal_detail);
	}

	/**
	 * A null centre means the current map centre; the query runs only when shouldReload agrees,
	 * and then the reload state is reset.
	 */
	protected void loadTerminalsAtCenter(LatLng current, Dialog loadingDialog) {
		
		if (current == null){
			current = baiduMap.getMapStatus().target;
		}
		Log.i("", "Map status change finish " + current.latitude + ","
				+ current.longitude);
		if (!shouldReload(lastQueryLocation, current )) {
			return;
		}
		// Cleared only after the check, so a zoom-driven reload happens once and later small moves
		// fall back to the distance test.
		mapMoved = false;

		lastQueryLocation = current;
		Log.i("", "Map status change finish " + current.latitude + ","
				+ current.longitude);
		queryTerminalsNear((float) current.longitude,
				(float) current.latitude, loadingDialog);
	}

	/**
	 * Pushes each usable GPS or network fix to the map, with the compass heading as direction, and
	 * moves the map for the first fix or while following.
	 */
	public class BaiduLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A missing fix or a destroyed map shows a toast and skips the update.
			if (location == null || mapView == null) {
				Toast.makeText(TerminalMapActivity.this, "没有搜索到租车网点",
						Toast.LENGTH_LONG).show();
				return;
			}
			int errorCode = location.getLocType();
			if (errorCode == BDLocation.TypeGpsLocation
					|| errorCode == BDLocation.TypeNetWorkLocation) {
				MyLocationData data = new MyLocationData.Builder()
						.accuracy(location.getRadius()).direction(heading)
						.latitude(location.getLatitude())
						.longitude(location.getLongitude()).build();
				baiduMap.setMyLocationData(data);
				// The first fix goes through moveToLocation, so it also queries stations and
				// places the centre marker.
				if (firstLocate) {
					firstLocate = false;
					LatLng currentLatLng = new LatLng(location.getLatitude(),
							location.getLongitude());
					moveToLocation(currentLatLng);
				}
				// Runs for the first fix too, right after firstLocate is cleared, while following
				// is still on.
				if (!firstLocate && followLocation) {
					LatLng currentLatLng = new LatLng(location.getLatitude(),
							location.getLongitude());
					moveMapCenter( currentLatLng);
				}
			}
		}
	}

	/**
	 * Stops the route search, compass, location client and map before the base class runs; mapView
	 * is then set to null so later resume or stop calls skip it.
	 */
	@Override
	protected void onDestroy() {
		if (routePlanSearch != null){
			routePlanSearch.destroy();
		}
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
		if (locationClient != null) {
			locationClient.stop();
		}
		if (baiduMap != null) {
			baiduMap.setMyLocationEnabled(false);
			mapView.onDestroy();
			mapView = null;
		}
		super.onDestroy();
	}

	// 重写onResume()
	@Override
	protected void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
	}

	/**
	 * The map is paused on stop, not on pause, so it keeps drawing while the activity is only
	 * partly hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (mapView != null) {
			mapView.onPause();
		}
	}

	/**
	 * Handles only results that arrive while navigating, and draws the first route line of a
	 * successful search.
	 */
	public void onGetWalkingRouteResult(WalkingRouteResult result) {
		if (navigating == false) {
			return;
		}
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			if (result.getRouteLines().size() > 0) {
				walkingRouteResult = result;
				routeLine = walkingRouteResult.getRouteLines().get(0);
				toastLayout = null;
				toastLayout = (LinearLayout) LayoutInflater.from(this).inflate(
						R.layout.layout_navitoast, null);
				if (toastLayout != null) {
					TextView tvTakeMinutes = (TextView) toastLayout
							.findViewById(R.id.tv_taketimes);
					TextView tvDistance = (TextView) toastLayout
							.findViewById(R.id.tv_distance);
					// Whole minutes are rounded down, then one is added: a 150-second route shows
					// 3.
					int minutes = routeLine.getDuration() / 60;
					tvTakeMinutes.setText(String.format("%d", minutes + 1));
					tvDistance.setText(String.format("距离%d米",
							routeLine.getDistance()));

					infoWindow = null;
					LatLng ll = new LatLng(selectedTerminal.latitude,
							selectedTerminal.longitude);
					// The route window sits higher above the station than the -100 used for the
					// name window.
					infoWindow = new InfoWindow(toastLayout, ll,
							-280);
					// 显示InfoWindow
					baiduMap.showInfoWindow(infoWindow);
				}

				// Kept in routeOverlay so resetSelection can take the route off the map.
				WalkRouteOverlay overlay = new WalkRouteOverlay(baiduMap);
				routeOverlay = overlay;
				int n1 = walkingRouteResult.getRouteLines().size();
				n1 = routeLine.getAllStep().size();

				overlay.setData(walkingRouteResult.getRouteLines().get(0));
				overlay.addToMap();
			}
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onGetTransitRouteResult(TransitRouteResult result) {

	}

	@Override
	public void onGetMassTransitRouteResult(MassTransitRouteResult result) {

	}

	@Override
	public void onGetDrivingRouteResult(DrivingRouteResult result) {

	}

	@Override
	public void onGetIndoorRouteResult(IndoorRouteResult result) {

	}

	@Override
	public void onGetBikingRouteResult(BikingRouteResult result) {

	}

	/**
	 * Only the azimuth is kept; it is used by the next location fix rather than redrawn at once.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			float x = event.values[0];
			float delta = Math.abs(x - heading);
			heading = x;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
