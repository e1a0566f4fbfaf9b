/*
 * Drives the main screen of a bike-rental client: once the saved login is refreshed with the
 * server, it shows either an idle map view or a running-rental view and keeps both in step with
 * the server and the bike's Bluetooth lock. Most network and Bluetooth callbacks post numbered
 * messages that dispatchMessage handles, so currentTrade, locked, viewState and the timers mostly
 * change there. refreshTradeRecord is the hub: its result message 301 picks the view, starts the
 * rental timer and may trigger a lock-state query. Renting runs scan, rentBike, Bluetooth unlock
 * and reportRentResult in that order; returning runs a lock query, returnBike and showTradeFinish.
 */
package com.torraren.bicyclexa;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torraren.bicyclexa.model.BikeLockProtocol;
import com.torraren.bicyclexa.model.Notice;
import com.torraren.bicyclexa.model.PayOrder;
import com.torraren.bicyclexa.model.RentOrder;
import com.torraren.bicyclexa.model.RentRecord;
import com.torraren.bicyclexa.model.UserInfo;
import com.torraren.bicyclexa.service.WebService;
import com.torraren.bicyclexa.storage.BikePreferences;
import com.torraren.bicyclexa.storage.MessageDatabase;
import com.torraren.widget.BikeLockDialog;
import com.torraren.widget.LoadingDialog;
import com.igexin.sdk.PushManager;

import app.update.ActivityHolder;
import app.update.AppLogger;
import app.update.CrashHandler;
import app.update.DateUtils;
import app.update.Scheduler;
import app.update.StringUtil;
import app.update.UpdateManager;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends TerminalMapActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Push client id from PushManager; getClientid may return null or empty, which is why
     * initMainScreen can schedule retries before uploading it.
     */
    private String clientId;
    /**
     * Logged-in user shared with the application object; onCreate and updateUserTips copy it from
     * UmApplication, and most server calls take its userId.
     */
    private UserInfo userEntity;
    private boolean idleMode;

    /**
     * locked mirrors the temporary lock state of the rented bike and is saved to BikePreferences
     * on unlock. needQueryLockState is a one-shot flag set when the app starts during a rental, so
     * the first 301 result queries the lock over Bluetooth.
     */
    private boolean locked = false,
            needQueryLockState = false;

    /**
     * 0 before any view is shown, 1 for the idle map view, 2 for the running-rental view.
     * showIdleView and showRunningView return early when it already matches, so a layout is
     * inflated only on a change.
     */
    int viewState = 0;
    /**
     * Requested together by requireSomePermission; EasyPermissions runs that method again once all
     * of them are granted.
     */
    String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE
    };


    /**
     * Counts failed client id fetches in cidRetryHandler; reset to 0 each time the main screen is
     * set up.
     */
    private int cidRetryCount = 0;
    // 重新获取CID
    @SuppressLint("HandlerLeak")
    Handler cidRetryHandler = new Handler() {

        // Each message 31 calls getClientid once more; on failure it bumps the counter and sends
        // 31 again after 1000 ms. Trace: counts 0 to 4 each fail and reschedule, and the sixth
        // message sees 5 and stops, giving five fetches about a second apart. On success the id is
        // uploaded with updateGetuiToken and no further message is sent.
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 31: {
                    if (cidRetryCount >= 5) {
                        break;
                    }

                    clientId = PushManager.getInstance().getClientid(MainActivity.this);
                    Log.i("bike111", "重新获取CID");

                    if (clientId == null || clientId.equals("")) {
                        cidRetryCount++;

                        cidRetryHandler.sendEmptyMessageDelayed(31, 1000);
                        Log.i("bike111", "重新获取CID失败 再来一次 次数" + cidRetryCount);
                        break;
                    } else {
                        Log.i("bike111", "成功重新获取到CID" + clientId);
                        WebService.getInstance().updateGetuiToken(userEntity.userId, clientId, null);
                        Log.i("bike111", "上传服务器CID user_id " + userEntity.userId + " clientid " + clientId);
                        break;
                    }

                }
            }

        }
    };

    private UpdateManager downloader;
    private boolean showMain;

    /**
     * Name of whatever activity ActivityHolder reports as current, which need not be this one;
     * openSearch compares it so a second SearchActivity is not stacked on one already showing.
     */
    private String getCurrentActivityName() {
        Activity activity = ActivityHolder.getInstance().getActivity();
        return activity.getClass().getName();
    }

    /**
     * Sets up the logged-in main screen; onCreate calls it only after refreshLogin succeeds and
     * showMain is true. Without showMain it sends the user to the login screen with request 100
     * instead. On both paths the application gets this activity's handler.
     */
    private void initMainScreen() {
        if (showMain) {
            PushManager.getInstance().initialize(this);
            Log.i("bike111", "初始化个推 ");

            // Push is initialised before the client id is read, and the counter is reset so a
            // later retry chain gets its full five attempts.
            cidRetryCount = 0;
            clientId = PushManager.getInstance().getClientid(MainActivity.this);
            requireSomePermission();

            AppLogger.debug("MainActivity show main2  " + userEntity.toString());
            // The layout must be set before showIdleView or the 301 result look up ll_container,
            // which lives in this layout.
            setContentView(R.layout.activity_main2);
            Log.d("bike111", userEntity.toString());
            // bikeStatus 1 means the server still shows a bike rented to this user: the saved MAC
            // and lock state are restored, and needQueryLockState makes the first trade result
            // check the lock. Any other status shows the idle view at once.
            if (userEntity.bikeStatus != 1) {
                showIdleView();
            } else {
                needQueryLockState = true;
                bluetoothMac = BikePreferences.getInstance().getBluetoothAddress();
                locked = BikePreferences.getInstance().getBikeState();
                refreshTradeRecord();
            }

            // The trade query runs on both paths; its 301 result decides the final view, so an
            // idle start still switches to the running view if a rental exists.
            refreshTradeRecord();
            checkGpsEnabled();

			// Whichever inner branch is taken, a non-empty client id is uploaded with
			// updateGetuiToken; a null or empty one initialises push again and starts the 31 retry
			// chain one second later.
			if (clientId != null && !clientId.equals("")) {
				if(clientId != null) {
					if(userEntity.getuiToken == null || userEntity.getuiToken.compareToIgnoreCase(clientId) != 0) {
						WebService.getInstance().updateGetuiToken(userEntity.userId, clientId, null);
						Log.i("bike111", "上传服务器CID");
					} else {
						WebService.getInstance().updateGetuiToken(userEntity.userId, clientId, null);
						Log.i("bike111", "上传服务器CID");
					}
				} else {
					WebService.getInstance().updateGetuiToken(userEntity.userId, clientId, null);
					Log.i("bike111", "上传服务器CID");
				}
			} else {
                Log.i("bike111", "个推CID为空");
                // 重新初始化个推
                Log.i("bike111", "再次初始化个推 ");
                PushManager.getInstance().initialize(this);

                cidRetryHandler.sendEmptyMessageDelayed(31, 1000);
            }

            Log.i("bike111", "mUserEntity.user_id" + userEntity.userId + "clientID=" + clientId);



            // The receiver is registered only on this path, so onDestroy must cope with it never
            // having been registered.
            IntentFilter filter = new IntentFilter();
            filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            filter.addAction("com.jslt.app.logout");
            registerReceiver(downloadAndLogoutReceiver, filter);

            Scheduler.purgeOldFiles(CrashHandler.getLogDirectory(), 10);
            // downloader must be set before startPolling, whose callback calls
            // downloader.checkUpdate, and before any download-complete broadcast is handled.
            downloader = ((UmApplication) getApplication()).getUpdateManager(this);
            startPolling(true);
            // Message 14 starts the check for new server messages.
            handler.sendEmptyMessage(14);
        } else {
            Intent intent = new Intent(this, YKTLoginActivity.class);
            startActivityForResult(intent, 100);
        }
        UmApplication app = (UmApplication) getApplication();
        app.setHandler(handler);

        bindRunningViews();
    }

    /**
     * Shows a non-cancelable prompt when the GPS provider is off. Its neutral button opens
     * location settings with request 109, whose result makes onActivityResult call relocate; the
     * positive button only closes the prompt.
     */
    private void checkGpsEnabled() {
        LocationManager alm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        if (!alm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提醒：");
            builder.setMessage("为了更好的为您服务，请您打开您的GPS!");

            builder.setCancelable(false);
            builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 109);
                }
            });
            builder.setPositiveButton("取消",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }
    }


    private void bindRunningViews() {
        LinearLayout container = (LinearLayout) findViewById(R.id.ll_container);
        TextView runningTimeView = (TextView) findViewById(R.id.tv_running_time);
        TextView runningDistanceView = (TextView) findViewById(R.id.tv_running_distance);
        TextView runningCalorieView = (TextView) findViewById(R.id.tv_running_calorie);
    }

    /**
     * Handles the two actions registered in initMainScreen. A finished download is installed only
     * when its id matches the one downloader reports, so other downloads are ignored, and the
     * logout broadcast ends the session through logoutAndFinish.
     */
    BroadcastReceiver downloadAndLogoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE) && downloader != null) {
                Bundle extras = intent.getExtras();
                long downloadId = extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
                if (downloadId == downloader.getDownloadId()) {
                    downloader.installDownloaded();
                }
            } else if (action.equals("com.jslt.app.logout")) {
                logoutAndFinish();
            }
        }

    };

    /**
     * MAC of the rented bike's lock: restored from BikePreferences at start-up, set from the rent
     * order in handleScanResult and in the 104 result, and saved again after unlocking.
     */
    private String bluetoothMac = null;
    /**
     * Number of background lock-state retries since message 405 last reset it; message 11 stops
     * retrying once the pre-increment reaches 10.
     */
    private int queryRetryCount;

    /**
     * Posts a sound-only notification that cancels itself when tapped. With a null intent it
     * relaunches this activity the way the launcher would. The PendingIntent request code comes
     * from uptimeMillis, so each notification gets its own PendingIntent, while the fixed
     * notification id 1 makes each new one replace the one before.
     */
    private void showNotification(String title, String content, Intent intent) {

        NotificationManager ns = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Notification.Builder nb = new Notification.Builder(this);
        nb.setTicker(content);
        nb.setSmallIcon(R.drawable.umbrella);
        nb.setContentTitle(title);
        // Newlines are dropped from the one-line content text, while the ticker keeps the raw
        // content.
        nb.setContentText(content.replace("\n", ""));
        nb.setDefaults(Notification.DEFAULT_SOUND);
        nb.setAutoCancel(true);
        nb.setNumber(6);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.setClass(this, MainActivity.class);
        }
        nb.setContentIntent(PendingIntent.getActivity(this, (int) SystemClock.uptimeMillis(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        ns.notify(1, nb.build());
    }

    /**
     * Parses a push payload with the fields type, title and content, reacts to the type, then
     * posts a notification with the title and content. Only the message type supplies its own
     * intent, opening MessageActivity with update set; other and unknown types use the launcher
     * intent. A missing field throws JSONException, which is printed, and no notification is
     * shown; when only title or content is missing, the type's action has already run.
     */
    private void handlePushMessage(String s) {
        try {
            AppLogger.info("processGetuiMessage: " + s);
            JSONObject msg = new JSONObject(s);
            String type = msg.getString("type");
            Intent intent = null;
            switch (type) {
                case "rent":
                    // The server confirmed a rental, so the scan page is closed and the trade is
                    // reloaded.
                    startRentRequest();
                    Toast.makeText(this, "租车成功，欢迎使用公共自行车", Toast.LENGTH_LONG).show();
                    break;
                case "rent_reverse":
                    refreshTradeRecord();
                    Toast.makeText(this, "租车未取车，系统不会计费", Toast.LENGTH_LONG).show();
                    break;
                case "return":
                    // Fetches the finished trade and opens its summary.
                    showTradeFinish();
                    Toast.makeText(this, "还车成功", Toast.LENGTH_LONG).show();
                    break;
                case "rain":
                    openSearch();
                    break;
                case "return24":
                    showReturnReminder();
                    Toast.makeText(this, "亲爱的骑客，摩车已经陪伴您1天了，不要忘了还哦！", Toast.LENGTH_LONG).show();
                    break;
                case "bebuy":
                    Toast.makeText(this, "亲爱的骑客，摩车租用超时啦，没收您的押金哦。", Toast.LENGTH_LONG).show();
                    break;
                case "message":
                    intent = new Intent(MainActivity.this, MessageActivity.class);
                    intent.putExtra("update", true);
                    break;
            }
            showNotification(msg.getString("title"), msg.getString("content"), intent);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showReturnReminder() {
    }

    /**
     * Opens SearchActivity for a rain push unless it is already the current activity.
     */
    private void openSearch() {
        if (getCurrentActivityName().compareTo(SearchActivity.class.getName()) != 0) {
            Intent intent = new Intent(this, SearchActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 确认租车
     */
    private void startRentRequest() {
        // Does nothing while a rental is shown, so a repeated rent push does not close pages or
        // reload the trade.
        if (currentTrade != null) {
            return;
        }
        // 关闭已经打开的租车扫码页面
        UmApplication application = (UmApplication) getApplication();

        // finishActivity is given the class name of the scan page; the trade refresh that follows
        // brings up the running view.
        application.finishActivity(RequestTradeActivity.class.getName());
        refreshTradeRecord();
    }

    /**
     * Fetches the newest trade record and opens TradeFinishActivity with it for request 101; an
     * empty list opens nothing. When that record is the rental on screen, currentTrade is cleared
     * first, so messages 12, 11 and 405 no longer act on it. Errors go to message 304, the
     * forced-logout handler.
     */
    private void showTradeFinish() {
        if (userEntity == null) {
            return;
        }

        WebService.getInstance().getTradeRecords(userEntity.getUserIdText(),
                0, 2, 1, 1, new WebService.ResultCallback() {

                    @Override
                    public void onError(int errorCode, String errorDesc) {
                        super.onError(errorCode, errorDesc);
                        postMessage(304, errorCode, errorDesc);
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onResult(Object first, Object second) {
                        List<RentRecord> list = (List<RentRecord>) first;
                        if (list.size() > 0) {
                            RentRecord e = list.get(0);

                            Intent intent = new Intent(MainActivity.this, TradeFinishActivity.class);
                            intent.putExtra("trade", e);

                            if (currentTrade != null && e.rentId == currentTrade.rentId) {
                                currentTrade = null;
                            }

                            startActivityForResult(intent, 101);
                        }
                        super.onSuccess(first);
                    }
                });

    }

    /**
     * Holds the current rental's bikeNo, set in updateTradeInfo and handleScanResult, and is sent
     * as the trade number to the lock and return calls.
     */
    String tradeNo;
    private TextView rentTimeView, dayView, hourView, minuteView, feeView;
    /**
     * Seconds since the rent started and since the temporary lock began; lockElapsedSeconds is -1
     * while no temporary lock is shown, which keeps message 100 from counting it.
     */
    private int rentElapsedSeconds, lockElapsedSeconds;

    /**
     * Rental shown on screen, or null when idle; each 301 result replaces it, and a confirmed
     * return clears it.
     */
    private RentRecord currentTrade;

    /**
     * 发送开关锁指令
     *
     * @param cmd 开关锁指令
     */
    private void sendBikeCommand(String tradeNo, String bluetoothMac, int cmd) {
        // Sends the command through WebService.lockBike; either callback dismisses the loading
        // dialog, and the result itself is not read.
        final Dialog dlg = LoadingDialog.createLoadingDialog(this, "...");
        dlg.show();

        WebService.getInstance().lockBike(userEntity.userId,
                tradeNo, bluetoothMac, cmd,
                new WebService.ResultCallback() {

                    @Override
                    public void onSuccess(Object first) {
                        super.onSuccess(first);
                        dlg.dismiss();
                    }

                    @Override
                    public void onError(int errorCode, String errorDesc) {
                        super.onError(errorCode, errorDesc);
                        dlg.dismiss();
                    }
                });
    }

    /**
     * Reports a return to the server with the current tradeNo. Success clears the rental and sends
     * 13, which shows the idle view and the finish summary. Failure sends an empty 301, which,
     * carrying no record, also clears currentTrade and shows the idle view.
     */
    private void returnBike(String returnCode, String lockCode, String finishTime) {
        final Dialog dlg = LoadingDialog.createLoadingDialog(this, "还车中...");
        dlg.show();

        WebService.getInstance().returnBikeResult(userEntity.userId,
                tradeNo, returnCode, lockCode, finishTime,
                new WebService.ResultCallback() {

                    @Override
                    public void onSuccess(Object first) {
                        super.onSuccess(first);
                        dlg.dismiss();
                        currentTrade = null;
                        handler.sendEmptyMessage(13);
                    }

                    @Override
                    public void onError(int errorCode, String errorDesc) {
                        super.onError(errorCode, errorDesc);
                        dlg.dismiss();
                        handler.sendEmptyMessage(301);
                    }
                });

    }

    /**
     * Handles the message codes that this class's callbacks send to handler; every message still
     * reaches super.dispatchMessage after the switch.
     */
    @Override
    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 100: { // 计时
                // dayView is set only once the running view is inflated, so ticks while idle do
                // nothing.
                if (dayView != null) {
                    // Each 100 message adds one second. The trade is reloaded 30 seconds past each
                    // full hour of rental, at 3630 s, 7230 s and so on; 30 itself is excluded by
                    // the > 30 test.
                    rentElapsedSeconds++;
                    updateDurationViews(rentElapsedSeconds, dayView, hourView, minuteView);
                    if (lockElapsedSeconds != -1) {
                        lockElapsedSeconds++;
                        updateDurationViews(lockElapsedSeconds, lockDayView, lockHourView, lockMinuteView);
                    }
                    if (rentElapsedSeconds > 30 && rentElapsedSeconds % 3600 == 30) {
                        refreshTradeRecord();
                    }
                }
                break;
            }
            case 13: { // 显示空闲界面
                showIdleView();

                // The idle view is shown before the summary, so the screen behind it is already
                // correct.
                showTradeFinish();
                break;
            }
            case 401: { // 租车请求失败
                String instruction = (String) msg.obj;
                showToast(this, instruction, Toast.LENGTH_LONG);
                break;
            }
            case 402: { // 租车信息已获取
                startBluetoothUnlock((RentOrder) msg.obj);
                break;
            }
            case 301: { // 刷新租车信息
                // An empty obj, as sent by refreshTradeRecord when there is no record, means no
                // rental.
                currentTrade = (RentRecord) msg.obj;
                if (currentTrade != null) {
                    AppLogger.debug("当前处于租车状态");
                    showRunningView();
                    updateTradeInfo();

                    // 刷新临时锁定状态
                    if (currentTrade.tempLockStatus == 0 && currentTrade.tempLockDate != null) {
                        // Reached when the server reports tempLockStatus 0 with a lock date; the
                        // view is shown as lock state 2, which also sets locked to true and starts
                        // the lock timer from that date.
                        String endTime = DateUtils.toRawString(currentTrade.tempLockDate);
                        updateTempLockView(2, endTime);
                    }
                    // 查询车锁状态
                    if (needQueryLockState) {
                        // The lock is queried once per start-up, using the MAC from the trade
                        // record, and the flag is cleared right after.
                        queryBluetoothLockState(currentTrade.bikeNo, currentTrade.mac, 0);
                        needQueryLockState = false;
                    }
                } else {
                    AppLogger.debug("当前处于空闲状态");
                    showIdleView();
                }

                break;
            }
            case 302: { // 显示升级提示
                UpdateManager manager = downloader;
                if (manager != null) {
                    manager.showUpdateDialog(this);
                }
                break;
            }
            case 14: { // 检查新消息
                // Asks the server for messages newer than the stored message id. In the callback,
                // second is the newest id and first the list: an id of 0 clears the typed
                // messages, while a non-empty list replaces them, saves each notice and stores the
                // id so the next check starts from it.
                WebService.getInstance().getMessages(userEntity.userId, BikePreferences.getInstance().getMessageId(), new WebService.ResultCallback() {

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onResult(Object first, Object second) {
                        int messageId = (int) second;
                        List<Notice> messages = (List<Notice>) first;
                        if (messageId == 0) {
                            MessageDatabase.getInstance().deleteTypedMessages();
                        } else // 消息提示
                        {
                            if (messages != null && messages.size() > 0) {
                                MessageDatabase.getInstance().deleteTypedMessages();

                                Date now = new Date();
                                for (int i = 0, count = messages.size(); i < count; i++) {
                                    final Notice notice = messages.get(i);
                                    MessageDatabase.getInstance().saveMessage(notice);
                                    if(notice.getId() == messageId){
                                        long delta = now.getTime() - notice.getSendTime().getTime();
                                        // Three days in milliseconds: 24 × 3600 × 1000 × 3 =
                                        // 259,200,000, which still fits in an int before it is
                                        // widened to long.
                                        final long THREE_DAYS = 24 * 3600 * 1000 * 3;
                                        if (delta < THREE_DAYS) {
                                            // Only the notice whose id matches the newest id, and
                                            // that was sent less than three days ago, gets a
                                            // popup; it is posted to handler so the dialog is
                                            // built on that handler's thread.
                                            handler.post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    final AlertDialog dialog = LoadingDialog.createLayoutDialog(MainActivity.this, R.layout.dialog_newmessage);
                                                    WebView tv = (WebView) dialog.findViewById(R.id.tv_msg_detail);
                                                    String content = notice.getContent();
                                                    if (content.toLowerCase().indexOf("http") == -1) {
                                                        content = "http://" + content;
                                                    }
                                                    tv.loadUrl(content);
                                                    tv.getSettings().setJavaScriptEnabled(true);

                                                    // Links clicked inside the popup load in the same
                                                    // WebView instead of being handed to another app.
                                                    tv.setWebViewClient(new WebViewClient() {
                                                        public boolean shouldOverrideUrlLoading(WebView
                                                                                                        view, String url) {
                                                            view.loadUrl(url);
                                                            return true;
                                                        }
                                                    });
                                                    dialog.findViewById(R.id.btn_close)
                                                            .setOnClickListener(new View.OnClickListener() {

                                                                @Override
                                                                public void onClick(View v) {
                                                                    dialog.dismiss();
                                                                }
                                                            });
                                                    // The detail button closes the popup and passes the
                                                    // notice to MessageDetailActivity.
                                                    dialog.findViewById(R.id.btn_msg_detail).setOnClickListener(new View.OnClickListener() {

                                                        @Override
                                                        public void onClick(View v) {
                                                            dialog.dismiss();
                                                            Intent intent = new Intent(MainActivity.this, MessageDetailActivity.class);
                                                            intent.putExtra("message", notice);
                                                            startActivity(intent);
                                                        }
                                                    });

                                                }
                                            });

                                        }
                                    }

                                }
                                BikePreferences.getInstance().setMessageId(messageId);
                            }
                        }
                    }
                });
                break;
            }
            case 10: { // 租车记录查询结果
                // Shows a toast only when no record came back; a found record needs nothing here.
                if (msg.obj == null) {
                    Toast.makeText(this, "没有租车记录", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 306: { // 卡租信息
                // A null record means the card has no rental; otherwise CardActivity opens with
                // the record under the key Trade.
                if (msg.obj == null) {
                    Toast.makeText(this, "该卡无租车信息", Toast.LENGTH_SHORT).show();
                } else {

                    RentRecord e = (RentRecord) msg.obj;
                    Intent intent = new Intent(this, CardActivity.class);
                    intent.putExtra("Trade", e);
                    startActivity(intent);
                }
                break;
            }
            case 305: { // 个推消息
                handlePushMessage((String) msg.obj);
                break;
            }

            case 304: {
                // Carries the error code and description from the failure in showTradeFinish.
                handleForcedLogout(msg.arg1, (String) msg.obj);
                break;
            }
            case 12: { // 查询蓝牙锁状态
                // Background lock query for the current rental using the stored bluetoothMac;
                // commandType 0 means a failed query (407) is not retried.
                RentRecord trade = currentTrade;
                if (trade != null) {
                    queryBluetoothLockState(trade.bikeNo, bluetoothMac, 0);
                }
                break;
            }
            case 11: { // 重试查询蓝牙锁状态
                // Retries pass commandType 1, so a failure or state 3 schedules another try 3 s
                // later. The pre-increment allows nine retries after each reset to 0.
                if (++queryRetryCount < 10) {
                    RentRecord trade = currentTrade;
                    if (trade != null) {
                        queryBluetoothLockState(trade.bikeNo, bluetoothMac, 1);
                    }
                }
                break;
            }
            case 307: {
                refreshTradeRecord();
                break;
            }
            case 308: { // 租车提示
                // Prompt shown when checkBorrowCondition finds no obstacle. Cancel is hidden, so
                // OK is the only button, and it opens ScanActivity with request 103 for the QR
                // scan.
                final AlertDialog dlg = LoadingDialog.createLayoutDialog(this, R.layout.dialog_confirm);

                TextView tvTitle = (TextView) dlg.findViewById(R.id.tv_title);
                TextView tvDetail = (TextView) dlg.findViewById(R.id.tv_detail);

                dlg.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
                tvDetail.setVisibility(View.GONE);
                tvTitle.setText(R.string.string_tip_rent);
                tvTitle.setTextColor(getResources().getColor(R.color.color_red));
                {
                    Window window = dlg.getWindow();
                    WindowManager.LayoutParams lp = window.getAttributes();
                    window.setGravity(Gravity.CENTER);
                    // With centre gravity, y moves the dialog 300 pixels down from the centre.
                    lp.y = 300;
                    window.setAttributes(lp);

                }

                dlg.show();

                dlg.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                        Intent autoScanIntent = new Intent(MainActivity.this, ScanActivity.class);
                        startActivityForResult(autoScanIntent, 103);
                    }
                });

                dlg.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                    }
                });

                break;
            }
            case 405: { // 临时开关锁成功
                // When locked, this only sets the state to unlocked, relabels the button and hides
                // the temporary-lock panel. Otherwise it resets the retry counter, schedules a
                // lock-state query in 3 s and sends server command 51 for the current rental.
                if (locked) {
                    locked = false;
                    Button lockControl = (Button) findViewById(R.id.btn_busy_lock);
                    if (lockControl != null) {
                        lockControl.setText(locked ? R.string.card_unlock : R.string.card_lock);
                    }
                    ((LinearLayout) findViewById(R.id.ll_temp_lock)).setVisibility(View.GONE);
                    break;
                }
                queryRetryCount = 0;
                handler.sendEmptyMessageDelayed(11, 3000);
                RentRecord trade = currentTrade;
                if (trade != null) {
                    sendBikeCommand(trade.bikeNo, DateUtils.currentTimeString(), 51);
                }
                break;
            }
            case 406: { // 蓝牙锁状态
                Bundle bundle = (Bundle) msg.obj;
                // The bundle comes from the onFinish in queryBluetoothLockState, and arg1 holds
                // that query's commandType.
                int lockState = bundle.getInt("state");
                String lockTime = bundle.getString("time");
                // A success code updates the temporary-lock view and cancels any pending retry 11.
                if (BikeLockProtocol.isSuccessCode(lockState)) {
                    updateTempLockView(lockState, lockTime);
                    handler.removeMessages(11);
                } else {
                    if (BikeLockProtocol.isRetryError(lockState) && currentTrade != null) {
                        String returnPoint = bundle.getString("pointNo");
                        String lockPier = bundle.getString("pierNo");
                        Date lockDate = DateUtils.parseDate(lockTime);
                        // For a retry-class state during a rental, state 1, or state 4 with a lock
                        // time later than the rent start, reports a return through returnBike with
                        // the lock's pointNo and pierNo. Example: rent at 10:00 and lock time
                        // 09:00 reports nothing.
                        if (lockState == 1 || (lockState == 4 && currentTrade.rentTime.compareTo(lockDate) < 0)) {
                            returnBike(returnPoint, lockPier, DateUtils.formatDisplay(lockDate));
                        }
                    } else if (lockState == 3 || msg.arg1 == 1) {
                        handler.sendEmptyMessageDelayed(11, 3000);
                    }
                }
                break;
            }
            case 311: { // 蓝牙连接失败: the lock dialog gives up as on its timeout
                ((BikeLockDialog) msg.obj).cancel();
                break;
            }
            case 407: { // 蓝牙锁状态查询失败
                // Only retry queries (arg1 1) try again; a first query that fails is left alone.
                if (msg.arg1 == 1) {
                    handler.sendEmptyMessageDelayed(11, 3000);
                }
                break;
            }
            case 303: { // 租车条件检查失败
                // Codes come from checkBorrowCondition: 1006 opens certification with request 107,
                // 2013 opens the trade records, and 1004 starts the checkout whose success sets
                // depositStatus to 2. Any other code, such as 1002 or 2011, goes to
                // handleForcedLogout with its description.
                int code = msg.arg1;
                if (code == 1006) {
                    startActivityForResult(new Intent(this, CertificationActivity.class), 107);
                } else if (code == 2013) {
                    startActivity(new Intent(this, TradeRecordActivity.class));
                } else if (code == 1004) {
                    startCheckout();
                } else {
                    handleForcedLogout(code, (String) msg.obj);
                }
                break;
            }

        }
        super.dispatchMessage(msg);

    }

    /**
     * Written by updateDurationViews with the day count of whichever duration it showed last.
     */
    int rentDays = 0;
    private TextView lockDayView;
    private TextView lockMinuteView;
    private TextView lockHourView;

    /**
     * Called for each 301 that has a rental. It always reschedules message 307 ten seconds ahead,
     * removing any pending one first, so a single trade reload runs every 10 s during a rental.
     * Only when the view is not already running does it inflate the busy layout and bind the timer
     * views; lockElapsedSeconds goes back to -1, so the lock timer stays off until a lock state
     * arrives.
     */
    private void showRunningView() {
        handler.removeMessages(307);
        handler.sendEmptyMessageDelayed(307, 10000);

        if (viewState == 2) {
            return;
        }
        viewState = 2;
        LinearLayout container = (LinearLayout) findViewById(R.id.ll_container);
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.layout_main_busy, null);
        container.addView(view);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        rentTimeView = (TextView) view.findViewById(R.id.tv_rent_time);
        dayView = (TextView) view.findViewById(R.id.tv_time_day);
        hourView = (TextView) view.findViewById(R.id.tv_time_hour);
        minuteView = (TextView) view.findViewById(R.id.tv_time_minute);
        feeView = (TextView) view.findViewById(R.id.tv_current_fee);

        lockElapsedSeconds = -1;
        lockDayView = (TextView) view.findViewById(R.id.tv_lock_time_day);
        lockHourView = (TextView) view.findViewById(R.id.tv_lock_time_hour);
        lockMinuteView = (TextView) view.findViewById(R.id.tv_lock_time_minute);

    }

    /**
     * Switches to the idle layout once per change, sets idleMode, and sets up the map and the tip
     * bar inside the new layout. Returns early when ll_container is not found.
     */
    private void showIdleView() {
        if (viewState == 1) {
            return;
        }

        viewState = 1;
        idleMode = true;
        LinearLayout container = (LinearLayout) findViewById(R.id.ll_container);
        if (container == null) {
            return;
        }
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.layout_main_idle, null);
        container.addView(view);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        initMap();
        updateUserTips();
    }

    /**
     * Dispatches the results of the activities this screen starts. Unless request 108 returns
     * first, every result then reloads the trade record when a user is present, and 102 and 107
     * get extra handling after that.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 103 && resultCode == RESULT_OK) // QR扫码
        {
            Bundle extras = data.getExtras();
            if (extras != null) {
                String scanResult = extras.getString("result");
                // The scanned code is first read as a lock MAC; only when that yields nothing is
                // it read as a bike number, so bikeNo stays null whenever a MAC was found.
                String bluetoothMac = BikeLockProtocol.decodeMac(scanResult);
                String bikeNo = null;
                if (StringUtil.isEmpty(bluetoothMac)) {
                    bikeNo = BikeLockProtocol.normalizeId(scanResult);
                }
                handleScanResult(bluetoothMac, bikeNo);
            }
        } else if (requestCode == 104) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                RentOrder rentEntity = (RentOrder) bundle.getSerializable("RentEntity");

                if (rentEntity != null) {
                    // payState 0 marks a successful unlock and 1 a failed one. On success the MAC
                    // and unlocked state are saved; on failure the errCode extra is shown. The
                    // outcome is reported either way, and the trade reloads after a successful
                    // report.
                    rentEntity.payState = resultCode == RESULT_OK ? 0 : 1;
                    if (resultCode == RESULT_OK) {
                        bluetoothMac = rentEntity.mac;
                        locked = false;
                        BikePreferences.getInstance().setBluetoothAddress(bluetoothMac);
                        BikePreferences.getInstance().setBikeState(locked);
                    } else {
                        int errCode = bundle.getInt("errCode");
                        postToast("开锁失败(" + errCode + ")");
                    }
                    WebService.getInstance().reportRentResult(rentEntity, new WebService.ResultCallback() {

                        @Override
                        public void onSuccess(Object first) {
                            super.onSuccess(first);
                            refreshTradeRecord();
                        }
                    });
                }
            }
        } else if (requestCode == 106) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                int lockCode = bundle.getInt("state");
                String dateText = bundle.getString("time");

                // State 0 shows nothing; showReturnResult itself shows a dialog only for 1 and 2.
                if (lockCode != 0) {
                    showReturnResult(lockCode, dateText);
                }
            }
        } else if (requestCode == 105) {
            if (resultCode == RESULT_OK) {
                // A successful result flips locked and relabels the button from the new state.
                locked = !locked;
                Button lockControl = (Button) findViewById(R.id.btn_busy_lock);
                if (lockControl != null) {
                    lockControl.setText(locked ? R.string.card_lock : R.string.card_unlock);
                }
            }
        } else if (requestCode == 108) {
            // Result of the Bluetooth request from checkBluetoothReady: any result but cancel
            // resumes the borrow check. This branch returns before the trade refresh and before
            // super.onActivityResult.
            if (resultCode != RESULT_CANCELED) {
                checkBorrowCondition();
            }
            return;
        } else if (requestCode == 109) {
            // Back from the location settings that checkGpsEnabled opened.
            relocate();
        }
        if (userEntity != null) {
            refreshTradeRecord();
        }

        if (requestCode == 102 && resultCode == RESULT_OK) {
            // A successful checkout from startCheckout marks the deposit as paid locally (status
            // 2), which clears code 1004 in the next borrow check.
            userEntity.depositStatus = 2;
        }
        if (requestCode == 107) {
            // Certification may have changed, so the tip bar is rebuilt from the application's
            // user.
            updateUserTips();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * In the idle view with the terminal panel open, Back only clears the selection; otherwise the
     * task moves to the background and this activity is not finished.
     */
    @Override
    public void onBackPressed() {
        if (viewState == 1 && terminalLayout.getVisibility() == View.VISIBLE) {
            resetSelection();
        } else {
            moveTaskToBack(true);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_map: {
                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.btnGoHere: {
                navigateToTerminal();
                break;
            }
            case R.id.btn_refresh: {
                mapMoved = true;
                loadTerminalsAtCenter(null, null);
                break;
            }
            case R.id.btn_location: {
                relocate();
                break;
            }
            case R.id.btn_busy_lock: {
                toggleTempLock();
                break;
            }
            case R.id.btn_main_login: {
                Intent intent = new Intent(this, YKTLoginActivity.class);
                startActivityForResult(intent, 100);
                break;
            }
            case R.id.btn_main_message: { // 查看消息
                Intent intent = new Intent(this, MessageActivity.class);
                intent.putExtra("update", true);
                startActivityForResult(intent, 100);
                break;
            }
            case R.id.btn_main_menu: {
                Intent intent = new Intent(this, ProfileActivity.class);
                startActivityForResult(intent, 100);
                break;
            }
            case R.id.btn_main_tips: {
                startActivityForResult(new Intent(this, CertificationActivity.class), 107);
                break;
            }
            case R.id.btn_main_borrow: {
                // Borrowing starts only when Bluetooth LE is present and on; when it is off,
                // checkBluetoothReady requests it and result 108 resumes the check.
                boolean support = checkBluetoothReady();

                if (support) {
                    checkBorrowCondition();
                }
                break;
            }
        }
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userInfo = userEntity = ((UmApplication) getApplication()).getUserEntity();
        // showMain is false unless the intent asks for the main view and the user is logged in; a
        // successful refreshLogin sets it to true.
        showMain = getIntent().getBooleanExtra("showMain", false) && userEntity.isLoggedIn();
        final UmApplication app = (UmApplication) getApplication();
        UserInfo entity = app.getUserEntity();
        // Without a stored user, the login screen opens and this activity finishes at once.
        if (entity == null) {
            Intent intent = new Intent(this, YKTLoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        WebService service = WebService.getInstance();
        // The saved token is checked with the server before anything else. Failure opens login and
        // finishes. Success stores the returned user in the application and builds the main screen
        // through runOnUiThread, which posts it to the UI thread when the callback runs on another
        // thread.
        service.refreshLogin(entity.userId, entity.token, new WebService.ResultCallback() {

            @Override
            public void onError(int errorCode, String errorDesc) {
                super.onError(errorCode, errorDesc);
                Intent intent = new Intent(MainActivity.this, YKTLoginActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onSuccess(Object first) {
                super.onSuccess(first);
                UserInfo userInfo = (UserInfo) first;
                AppLogger.debug("loginByToken succeed, entity= " + userInfo);
                ((UmApplication) getApplication()).setUserEntity(userInfo, true);
                showMain = true;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        initMainScreen();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, which happens when initMainScreen never took the showMain path; the
        // exception is swallowed.
        if (downloadAndLogoutReceiver != null) {
            try {
                unregisterReceiver(downloadAndLogoutReceiver);
            } catch (IllegalArgumentException e) {

            }
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied and reruns methods annotated with this request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Any denial shows a single reminder toast; nothing else is disabled here.
        if (perms.size() > 0) {
            Toast.makeText(this,
                    "请同意相关权限，否则有些功能无法使用",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    /**
     * Request code 100 ties this method to the annotation, so EasyPermissions calls it again once
     * every permission is granted; when all are held already, it does nothing.
     */
    @AfterPermissionGranted(value = 100)
    private void requireSomePermission() {
        if (!EasyPermissions.hasPermissions(this, permissions)) {
            EasyPermissions.requestPermissions(this,
                    "为保证正常使用，请允许权限申请!",
                    100,
                    permissions);
        }
    }

    @Override
    protected void onResume() {
        // On return to the screen, a shown rental is reloaded from the server. For rentals whose
        // cardId is empty or 00000000, message 12 queries the Bluetooth lock in the background.
        if (currentTrade != null) {
            AppLogger.info("onResume -- 租车状态重新从服务器获取租车信息");
            refreshTradeRecord();
        }
        updateUserTips();

        if (currentTrade != null && (StringUtil.isEmpty(currentTrade.cardId) || currentTrade.cardId.compareTo("00000000") == 0)) {
            AppLogger.info("onResume -- 非卡租状态，需要在后台查询锁状态（用于还车查询）");
            handler.sendEmptyMessage(12);
        }
        super.onResume();
    }

    /**
     * Asks the server for the current version; when downloader.checkUpdate reports an update and
     * polling is set, message 302 opens the update dialog one second later.
     */
    private void startPolling(final boolean polling) {
        WebService.getInstance().checkAppVersion(new WebService.ResultCallback() {

            @Override
            public void onSuccess(Object first) {
                super.onSuccess(first);
                JSONObject json = (JSONObject) first;
                boolean result = downloader.checkUpdate(json);
                if (result && polling) {
                    handler.sendEmptyMessageDelayed(302, 1000);
                }

            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Copies the rental into the running view. tradeNo becomes the bike number, and the fee is
     * shown in whole units of 100 by integer division, so a fee of 250 shows 2. rentElapsedSeconds
     * restarts from the rent time before startTimer is called.
     */
    private void updateTradeInfo() {
        if (currentTrade == null) {
            return;
        }
        tradeNo = currentTrade.bikeNo;
        Date d1 = currentTrade.rentTime;
        Date d2 = new Date();
        rentTimeView.setText(DateUtils.formatDisplay(d1));
        feeView.setText(Integer.toString(currentTrade.fee / 100));
        rentElapsedSeconds = (int) ((d2.getTime() - d1.getTime()) / 1000);
        startTimer();
    }


    /**
     * Splits seconds into days, hours and minutes, with negatives clamped to 0. Trace: 90061 s
     * gives d = 1, remainder 3661, h = 1, m = 1, shown as 01/01/01. Days under 100 are zero-padded
     * to two digits, 100 or more print in full, and leftover seconds are dropped.
     */
    private void updateDurationViews(int seconds, TextView dayView,
                                     TextView hourView, TextView minuteView) {
        if (seconds < 0) {
            seconds = 0;
        }
        int d, h, m;
        this.rentDays = d = seconds / (3600 * 24);
        seconds %= 3600 * 24;
        h = seconds / 3600;
        m = seconds % 3600 / 60;

        if (d < 100) {
            dayView.setText(String.format("%02d", d));
        } else {
            dayView.setText(String.format("%d", d));
        }
        hourView.setText(String.format("%02d", h));
        minuteView.setText(String.format("%02d", m));

    }

    /**
     * Reloads the user from the application on every call, so changes from certification or
     * checkout show up. The bar hides when deposit and card are ready; otherwise it shows the hint
     * and a certify button when isCertificated is 0, else a pay-deposit button. Returns when
     * rl_main_tips is not in the current layout.
     */
    private void updateUserTips() {

        RelativeLayout vtip = (RelativeLayout) findViewById(R.id.rl_main_tips);
        if (vtip == null) {
            return;
        }

        UmApplication app = (UmApplication) getApplication();
        userEntity = app.getUserEntity();
        if (userEntity.isDepositAndCardReady()) {
            vtip.setVisibility(View.GONE);
        } else {
            AppLogger.info("用户状态不正常正常" + "[certificated=" + userEntity.isCertificated + "]");
            vtip.setVisibility(View.VISIBLE);
            TextView main_tips = (TextView) findViewById(R.id.tv_main_tips);
            main_tips.setText(userEntity.getVerifyHint());
            Button mainTipsButton = (Button) findViewById(R.id.btn_main_tips);
            mainTipsButton.setText(userEntity.isCertificated == 0 ? R.string.button_certificate : R.string.button_paydeposit);
        }
    }

    /**
     * Runs the Bluetooth unlock for a rent order from message 402 inside a BikeLockDialog and
     * always ends by reporting the order with submitRentResult. On success the lock's pointNo and
     * pierNo go into payCode and statusCode. On failure, an order whose rentMode is not 0 still
     * counts as rented (payState 0, unlocked state saved) with a toast chosen by code 1; rentMode
     * 0 counts as failed with payState 1.
     */
    private void startBluetoothUnlock(final RentOrder order) {
        AppLogger.debug("蓝牙开锁操作");
        final BikeLockDialog dialog = new BikeLockDialog(this, handler, new BikeLockDialog.LockCallback() {

            @Override
            public void onResult(int code, String desc) {
                super.onResult(code, desc);
                if (order.rentMode != 0) {
                    order.payState = 0;
                    locked = false;
                    BikePreferences.getInstance().setBluetoothAddress(bluetoothMac);
                    BikePreferences.getInstance().setBikeState(locked);
                    if (code == 1) {
                        postToast("开车锁失败，请桩上还车！");
                    } else {
                        postToast("开车锁无应答，请您桩上还车或继续骑行");
                    }
                    AppLogger.debug("桩上开锁，无法连接蓝牙设备，按租车成功处理（" + tradeNo + "/" + order.mac);
                } else {
                    postToastWithDuration("开锁失败，请您更换车辆或重试", 1);
                    order.payState = 1;
                }
                submitRentResult(order);
            }

            @Override
            public void onFinish(Object result) {
                super.onFinish(result);
                postToast("开锁成功");
                Bundle bundle = (Bundle) result;
                order.payCode = bundle.getString("pointNo", "");
                order.statusCode = bundle.getString("pierNo", "");
                order.payState = 0;
                locked = false;
                BikePreferences.getInstance().setBluetoothAddress(bluetoothMac);
                BikePreferences.getInstance().setBikeState(locked);
                submitRentResult(order);
            }
        });
        // The last argument is the lock command: -80 for rentMode 0 and -79 otherwise.
        dialog.setLockParams(userEntity.userId, tradeNo, order.mac, order.rentMode == 0 ? -80 : -79);
        dialog.setLockKey(order.lockKey);
        dialog.show();
    }

    private void submitRentResult(RentOrder order) {
        WebService.getInstance().reportRentResult(order, new WebService.ResultCallback() {

            @Override
            public void onSuccess(Object first) {
                super.onSuccess(first);
                refreshTradeRecord();
            }
        });
    }

    /**
     * Asks the lock for its state over Bluetooth; a blank MAC means no query. The result goes to
     * 406 and a failure to 407, both carrying commandType in arg1 so retries can be told apart
     * from first queries.
     */
    private void queryBluetoothLockState(String tradeNo, String mac, final int commandType) {
        if (StringUtil.isBlank(mac)) {
            return;
        }
        AppLogger.debug("蓝牙查询所状态");
        final BikeLockDialog dialog = new BikeLockDialog(this, handler, new BikeLockDialog.LockCallback() {

            @Override
            public void onFinish(Object result) {
                super.onFinish(result);
                Message msg = handler.obtainMessage(406, result);
                msg.arg1 = commandType;
                msg.sendToTarget();
            }

            @Override
            public void onResult(int code, String desc) {
                super.onResult(code, desc);
                postToast("查询锁状态失败，" + desc);
                Message msg = handler.obtainMessage(407);
                msg.arg1 = commandType;
                msg.sendToTarget();
            }
        });
        dialog.setLockParams(userEntity.userId, tradeNo, mac, -70);
        dialog.show();
    }

    /**
     * Picks -77 when locked and -76 when not; the toasts in sendTempLockCommand name -76 as the
     * temporary close.
     */
    private void toggleTempLock() {
        RentRecord trade = currentTrade;
        if (trade != null) {
            int cmd = locked ? -77 : -76;
            sendTempLockCommand(trade.bikeNo, trade.mac, cmd);
        }
    }

    /**
     * Sends the temporary close or open command over Bluetooth with a 30000 ms timeout. Success
     * shows a toast and sends 405. On failure, -76 with code 4 gets the message that temporary
     * locking is not allowed within station range; every other failure shows its description.
     */
    private void sendTempLockCommand(String tradeNo, String mac, final int commandType) {
        if (StringUtil.isBlank(mac)) {
            return;
        }
        AppLogger.debug("蓝牙临时闭锁/开锁[" + commandType + "]操作");
        final BikeLockDialog dialog = new BikeLockDialog(this, handler, new BikeLockDialog.LockCallback() {

            @Override
            public void onFinish(Object result) {
                super.onFinish(result);
                String s = commandType == -76 ? "临时关锁成功" : "临时开锁成功";
                postToast(s);
                Message msg = handler.obtainMessage(405, commandType, 0);
                msg.sendToTarget();
            }

            @Override
            public void onResult(int code, String desc) {
                super.onResult(code, desc);
                if (commandType == -76 && code == 4) {
                    postToast("临时锁车失败，在站点范围内不允许临时锁车");
                } else {
                    String s = commandType == -76 ? "临时关锁失败" : "临时开锁失败";
                    postToast(s + "(" + desc + ")");
                }
            }
        });

        dialog.setLockParams(userEntity.userId, tradeNo, mac, commandType);
        dialog.scheduleTimeout(30000);
        dialog.show();
    }

    /**
     * Returns true only when the device has Bluetooth LE, an adapter, and the adapter is on. When
     * it is off, it starts a request with code 108 and returns false; setAction replaces the
     * constructor's action, so the request launched is ACTION_REQUEST_DISCOVERABLE.
     */
    private boolean checkBluetoothReady() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            return false;
        }

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableIntent.setAction(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            startActivityForResult(enableIntent, 108);
            return false;
        }
        return true;
    }


    /**
     * Loads the newest trade record and always sends 301: with the first record when the list is
     * non-empty, or with a null obj when it is empty, so the screen turns idle. Errors are only
     * logged, and the current view stays as it is.
     */
    private void refreshTradeRecord() {

        WebService.getInstance().getTradeRecords(userEntity.getUserIdText(),
                0, 1, 1, 1,
                new WebService.ResultCallback() {

                    @Override
                    public void onError(int code, String desc) {
                        super.onError(code, desc);
                        AppLogger.info("getTradeRecords failed " + code);
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onResult(Object first, Object second) {
                        List<RentRecord> records = (List<RentRecord>) first;
                        Message message = handler.obtainMessage(301);
                        if (records.size() > 0) {
                            RentRecord record = records.get(0);
                            message.obj = record;
                        }
                        message.sendToTarget();
                    }
                });
    }

    /**
     * Starts a rental from a scanned MAC or bike number. On success the reply is parsed into a
     * RentOrder, tradeNo and bluetoothMac are taken from it, and message 402 starts the Bluetooth
     * unlock; a parse failure goes to onError with -1. Errors become message 401, a toast: -1 gets
     * the network text, and a missing description names the invalid MAC, or the bike number when
     * no MAC was given.
     */
    public void handleScanResult(final String bluetoothMac, final String bikeNo) {
        final Dialog dialog = LoadingDialog.createLoadingDialog(this, "扫码成功,获取中...");
        dialog.show();
        WebService.getInstance().rentBike(userEntity.userId, bikeNo, bluetoothMac,
                new WebService.ResultCallback() {

                    @Override
                    public void onSuccess(Object first) {
                        super.onSuccess(first);
                        dialog.dismiss();
                        RentOrder rentEntity = null;
                        try {
                            rentEntity = RentOrder.fromJson((JSONObject) first);
                            rentEntity.rentState = userEntity.userId;
                            tradeNo = rentEntity.bikeNo;
                            MainActivity.this.bluetoothMac = rentEntity.mac;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onError(-1, null);
                            return;
                        }
                        Message msg = handler.obtainMessage(402);
                        msg.obj = rentEntity;
                        msg.sendToTarget();
                    }

                    @Override
                    public void onError(int errorCode, String errorDesc) {
                        super.onError(errorCode, errorDesc);
                        dialog.dismiss();
                        if (errorCode == -1) {
                            errorDesc = "网络或服务器错误!";
                        } else if (errorDesc == null) {
                            if (StringUtil.isEmpty(bluetoothMac)) {
                                errorDesc = "无效车号(" + bikeNo + ") ";
                            } else {
                                errorDesc = "无效Mac(" + bluetoothMac + ") ";
                            }
                        }
                        postMessage(401, errorCode, errorDesc);
                    }
                });

    }

    /**
     * Creates a payment order with the arguments 0 and 30000 and opens CheckoutActivity for it
     * with type 1 and request 102; failures only show the description.
     */
    private void startCheckout() {
        UmApplication app = (UmApplication) getApplication();
        UserInfo userInfo = app.getUserEntity();
        WebService service = WebService.getInstance();
        service.createOrder(userInfo.userId, 0, 30000, new WebService.ResultCallback() {

            @Override
            public void onError(int code, String desc) {
                super.onError(code, desc);
                postToast(desc);
            }

            @Override
            public void onSuccess(Object first) {
                super.onSuccess(first);
                PayOrder order = (PayOrder) first;
                Intent intent = new Intent(MainActivity.this, CheckoutActivity.class);
                intent.putExtra("order", order);
                intent.putExtra("type", 1);
                startActivityForResult(intent, 102);
            }
        });
    }

    /**
     * Both outcomes clear the token, finish and exit the app, so logout completes locally even
     * when the server call fails. app is read when the callback object is built.
     */
    private void logoutAndFinish() {
        WebService.getInstance().logout(userEntity.userId, new WebService.ResultCallback() {
            UmApplication app = (UmApplication) getApplication();

            @Override
            public void onError(int code, String errorDesc) {
                app.clearToken();
                finish();
                app.exitApp();
            }

            @Override
            public void onSuccess(Object first) {
                app.clearToken();
                finish();
                app.exitApp();
            }
        });
    }

    /**
     * Runs updateAccountInfo on a worker thread behind a loading dialog, then maps the account to
     * a code. A non-null JSON reply is an error, 1002 with respdesc. Otherwise the checks run in
     * order: bikeStatus 1 gives 2011, 3 gives 2013, not certificated gives 1006, and a deposit
     * status other than 2 with no card gives 1004. Code 0 sends 308 for the rent prompt; any other
     * code goes to 303 with its description.
     */
    private void checkBorrowCondition() {

        final Dialog dialog = LoadingDialog.createLoadingDialog(this, "获取中...");
        dialog.show();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject json = (JSONObject) WebService.getInstance().updateAccountInfo(userEntity, 0);
                    int code = 0;
                    String errorDesc = null;
                    dialog.dismiss();
                    if (json != null) {
                        code = 1002;
                        errorDesc = json.getString("respdesc");
                    } else {
                        if (userEntity.bikeStatus == 1) {
                            code = 2011;
                            errorDesc = "状态不对，已租车";
                        } else if (userEntity.bikeStatus == 3) {
                            code = 2013;
                            errorDesc = "有未支付订单，请先支付";
                        } else if (userEntity.isCertificated == 0) {
                            code = 1006;
                        } else {
                            if (userEntity.depositStatus != 2) {
                                if (StringUtil.isEmpty(userEntity.cardId)) {
                                    code = 1004;
                                }
                            }
                        }
                    }
                    if (code != 0) {
                        postMessage(303, code, errorDesc);
                    } else {
                        handler.sendEmptyMessage(308);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    dialog.dismiss();
                }
            }
        }).start();
    }

    /**
     * Shows the return dialog for lock state 1 (return) or 2 (temporary return); other values
     * return before the dialog is shown. Only for 1 does OK report the return with returnBike,
     * passing no codes and the formatted finish time.
     */
    private void showReturnResult(final int tip, String timeText) {
        final AlertDialog dialog = LoadingDialog.createLayoutDialog(this, R.layout.dialog_notify);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
        TextView tvDetail = (TextView) dialog.findViewById(R.id.tv_detail);
        Date finishDate = DateUtils.parseDate(timeText);
        final String finishText = DateUtils.formatDisplay(finishDate);
        tvDetail.setText("还车时间:" + finishText);

        if (tip == 1) {
            tvTitle.setText("还车成功");
        } else if (tip == 2) {
            tvTitle.setText("临时还车成功");
        } else {
            return;
        }
        dialog.show();
        dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (tip == 1) {
                    returnBike(null, null, finishText);
                }
            }
        });
    }

    /**
     * Shows the temporary-lock panel for any state but 0 and starts the lock timer from lockTime.
     * For example, a lock time 600 s ago sets lockElapsedSeconds to 600 and shows 00/00/10. locked
     * is true only for state 2. With state 0 and the lock timer at -1, the value is clamped and
     * the views show zeros. Returns when the panel is absent, as in the idle view.
     */
    private void updateTempLockView(int lockState, String lockTime) {
        LinearLayout layLock = (LinearLayout) findViewById(R.id.ll_temp_lock);
        if (layLock == null) {
            AppLogger.debug("空闲状态时，查询锁返回临时闭锁状态，异常");
            return;
        }
        layLock.setVisibility(lockState == 0 ? View.GONE : View.VISIBLE);
        ImageView mainBg = (ImageView) findViewById(R.id.iv_status_bk);
        mainBg.setImageResource(lockState == 0 ? R.drawable.status_bk_busy : R.drawable.status_bk);

        if (lockState != 0) {
            TextView tvTime = (TextView) findViewById(R.id.tv_lock_time);
            Date date = DateUtils.parseDate(lockTime);
            if (tvTime != null) {
                tvTime.setText(DateUtils.formatDisplay(date));
            }
            long interval = (new Date().getTime() - date.getTime()) / 1000;
            lockElapsedSeconds = (int) interval;
        }
        locked = lockState == 2;
        Button lockControl = (Button) findViewById(R.id.btn_busy_lock);
        if (lockControl != null) {
            lockControl.setText(locked ? R.string.card_unlock : R.string.card_lock);
        }

        updateDurationViews(
                lockElapsedSeconds,
                lockDayView,
                lockHourView,
                lockMinuteView);
    }

}
