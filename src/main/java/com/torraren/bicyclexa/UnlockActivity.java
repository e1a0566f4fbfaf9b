/*
 * Connects over Bluetooth LE to one bike lock by MAC address, runs one lock command through
 * BikeLockProtocol, and returns the outcome to the caller as an activity result. onCreate wires
 * the protocol so outgoing frames are written to the lock characteristic and outcomes come back as
 * handler messages, then sets up BleClient and starts the connection. Message 13 retries the
 * connection every 5 s until onServicesDiscovered finds the characteristic and posts message 10,
 * which starts authentication. Listener outcomes end in disconnectAndFinish. The finishing flag,
 * reconnectCount and the connected flag decide whether a disconnect reconnects or finishes the
 * screen.
 */
package com.torraren.bicyclexa;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torraren.bicyclexa.model.BikeLockProtocol;
import com.torraren.bicyclexa.model.RentOrder;
import com.torraren.bicyclexa.model.UserInfo;

import app.bluetooth.le.base.gatt.BleClient;
import app.bluetooth.le.base.gatt.GattUtils;
import app.update.AppLogger;

import java.util.List;
import java.util.UUID;

/**
 * BleClient reports characteristic reads and service discovery back to this activity through the
 * two implemented listener interfaces.
 */
public class UnlockActivity extends BaseActivity implements BleClient.OnDataAvailableListener, BleClient.OnServiceDiscoverListener {
    //项目服务UUID
    public static String SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    /**
     * Looked up inside SERVICE_UUID once services are discovered; notifications are enabled on it,
     * and every protocol frame is written to it.
     */
    public static String CHARACTERISTIC_UUID = "0000fff6-0000-1000-8000-00805f9b34fb";//项目特征值UUID
	private BleClient bleHelper;
	private BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Null until onServicesDiscovered finds it, and cleared again on every disconnect; while it is
	 * null the sender drops frames.
	 */
	BluetoothGattCharacteristic lockCharacteristic = null;
	private boolean scanning;	// true when scanning, false when not
	/**
	 * Tells disconnectAndFinish whether a link may exist: if true it only disconnects and waits
	 * for onDisconnect to finish, otherwise it finishes directly.
	 */
	boolean connected = false;
	private BikeLockProtocol lockController = null;
	private RentOrder rentEntity = null;
	String bikeNo = null;
	private String bikeMac;
	/**
	 * Used as the lock command only when no RentOrder extra is given; -76 and -70 also switch the
	 * title and hint texts.
	 */
	private byte actionType = -80;
	/**
	 * Each message 100 lowers it by one and the screen ends when it reaches 0, so 60 ticks is the
	 * time limit.
	 */
	private int countdown = 60;
	/**
	 * Counts reconnects after disconnects this screen did not ask for; once it reaches 5, the next
	 * disconnect finishes instead.
	 */
	private int reconnectCount = 0;
	UserInfo userInfo;
	Bundle resultBundle = null;
	/**
	 * Stays 0 unless a protocol success callback sets RESULT_OK before finish.
	 */
	private int resultCode = 0;
	/**
	 * Set by disconnectAndFinish so the following onDisconnect closes and finishes rather than
	 * reconnecting.
	 */
	private boolean finishing=false;
	
    /**
     * Scan results arrive off the main thread, so each one is handed to the UI thread before it
     * touches state or shows a toast.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			final String address = device.getAddress();
			runOnUiThread(new Runnable(){

				@Override
				public void run() {
					// Once the countdown has gone below zero, any further scan result ends the
					// screen.
					if(countdown<0){
						Toast.makeText(UnlockActivity.this, "No lock found!",
								Toast.LENGTH_LONG).show();
						disconnectAndFinish();
						return;
					}
					AppLogger.info("onLeScan Address: " + address + "," + scanning);
					// Only a device whose address matches bikeMac, ignoring case, is taken, and
					// only while the scan flag is set.
					if (scanning && address.compareToIgnoreCase(bikeMac) == 0) {
						if(scanning){
							scanLeDevice(false);
						}
						// Closes any earlier GATT session before opening a new one to the same
						// lock.
						bleHelper.close();
						boolean bRet = false;
						bRet = bleHelper.connect(bikeMac);
						connected = true;
						AppLogger.info("connect to " + bikeMac + ", result:" + bRet);

						Log.i("UnlockActivity", "connect bRet = " + bRet);
						// Message 13 closes and reconnects after 5 s unless onServicesDiscovered
						// removes it first.
						handler.sendEmptyMessageDelayed(13, 5000);//如果连接不上，5s后再发
						Toast toast = Toast.makeText(getApplicationContext(), "Connect the device...",1500);
						//显示toast信息
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
				
			});
		}
    };
    /**
     * Trade type 10 maps to command -79 and any other value to -80; for example tradeType 3 gives
     * -80.
     */
    byte toLockCommand(int orderType){
    	return orderType==10 ? (byte) -79 : (byte) -80;
    }
    /**
     * Writes each service, characteristic and descriptor to the log for debugging only; no state
     * changes, and a null list logs nothing.
     */
    private void logServices(List<BluetoothGattService> svcs){
        if(svcs == null)
            return;
        for(BluetoothGattService svc : svcs){
            AppLogger.info("-->service type:" + GattUtils.getServiceType(svc.getType()));
            AppLogger.info("-->includedServices size:" + svc.getIncludedServices().size());
            AppLogger.info("-->service uuid:" + svc.getUuid());
            
            List<BluetoothGattCharacteristic> chars = svc.getCharacteristics();
            for(BluetoothGattCharacteristic ch : chars){
                AppLogger.info("---->char uuid:" + ch.getUuid());
                AppLogger.info("---->char permission:" + GattUtils.getCharPermission(ch.getPermissions()));
                AppLogger.info("---->char property:" + GattUtils.getCharProperty(ch.getProperties()));

                byte[] val = ch.getValue();
                if(val != null && val.length > 0){
                    // Decodes the raw bytes with the platform default charset, so binary values
                    // may log as unreadable text.
                    AppLogger.info("---->char value:" + new String(val));
                }

                List<BluetoothGattDescriptor> descs = ch.getDescriptors();
                for(BluetoothGattDescriptor desc : descs){
                    AppLogger.info("-------->desc uuid:" + desc.getUuid());
                    AppLogger.info("-------->desc permission:" + GattUtils.getDescPermission(desc.getPermissions()));

                    val = desc.getValue();
                    if(val != null && val.length > 0){
                        AppLogger.info("-------->desc value:" + new String(val));
                    }
                }
            }
        }
    }



	/**
	 * Drops any pending message 14 first. With a live link the actual finish happens later in
	 * onDisconnect, which sees finishing set.
	 */
	private void disconnectAndFinish(){
		handler.removeMessages(14);
		finishing = true;
    	if(bleHelper!=null && connected){
    		bleHelper.disconnect();
    	}
    	else{
    		finish();
    	}
	}
	/**
	 * 初始化蓝牙
	 */
	private void initBluetooth() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            disconnectAndFinish();
        }
        else{
            Log.i("UnlockActivity", "initialize Bluetooth, has BLE system");
        }
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            disconnectAndFinish();
            return;
        }
        Log.i("UnlockActivity", "mBluetoothAdapter = " + bluetoothAdapter);
        bluetoothAdapter.enable();
        Log.i("UnlockActivity", "mBluetoothAdapter.enable" );
        // BleClient is only created when an adapter exists; otherwise bleHelper stays null and
        // onCreate's connect check treats it as a failure.
        bleHelper = new BleClient(this);
        if (!bleHelper.initialize()) {
            Log.e("UnlockActivity", "Unable to initialize Bluetooth");
            disconnectAndFinish();
        }
        Log.i("UnlockActivity", "mBLE = e"+bleHelper);
        bleHelper.setOnDataAvailableListener(this);
        bleHelper.setOnServiceDiscoverListener(this);
        bleHelper.setOnDisconnectListener(new BleClient.OnDisconnectListener(){

			@Override
			public void onDisconnect(BluetoothGatt gatt) {
				AppLogger.info("onDisconnect to close ble");
				// An unrequested disconnect reconnects while fewer than 5 reconnects have been
				// made; after the fifth one, the next disconnect takes the finish branch.
				if(!finishing && reconnectCount!=5){
					//我未主动断开，尝试去reconnect，count加1，count=5时要finish掉
					handler.removeMessages(14);
					// Cleared so the sender cannot write to the closed session before services are
					// discovered again.
					lockCharacteristic = null;
					bleHelper.close();
					reconnectCount++;
					
					AppLogger.info("After 5s to reconnect");
					// Message 12 reconnects after 5 s.
					handler.sendEmptyMessageDelayed(12, 5000);
				}else{
					bleHelper.close();
					// Set to null so a later message 12 finds no client and does nothing.
					bleHelper= null;
					lockCharacteristic = null;
					finish();
				}
			}});
	}
	
	/**
	 * Keeps the scanning flag in step with the adapter's scan state, because scanCallback,
	 * onResume and onDestroy all read it.
	 */
	private void scanLeDevice(final boolean enable) {
		AppLogger.info("scanLeDevice "+enable);
        if (enable) {
        	scanning = true;
        	bluetoothAdapter.startLeScan(scanCallback);
        } else {
        	scanning = false;
        	bluetoothAdapter.stopLeScan(scanCallback);
        }
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock);
        
        initViews();
        Intent intent = getIntent();
    	if(intent.hasExtra("bike_no")){
    		bikeNo = intent.getStringExtra("bike_no");
    	}
        if(intent.hasExtra("action_type")){
        	actionType = intent.getByteExtra("action_type", (byte) -80);
        }
    	rentEntity = (RentOrder)intent.getSerializableExtra("RentEntity");
    
        scanning = false;
        userInfo = ((UmApplication)getApplication()).getUserEntity();
        lockController = new BikeLockProtocol(userInfo.userId, bikeNo);
        // Frames go to the lock characteristic, and the outcome comes back as handler messages.
        lockController.setSender(new BikeLockProtocol.Sender(){
        	@Override
        	public int sendData(byte[] data) {
        		// Frames sent before the characteristic is discovered are silently dropped, and 0
        		// is returned either way.
        		if(lockCharacteristic!=null){
        			lockCharacteristic.setValue(data);
        			bleHelper.writeCharacteristic(lockCharacteristic);
        		}
        		return 0;
        	}
        	@Override
        	public int connect() {
        		return 0;
        	}
        });
        lockController.setListener(new BikeLockProtocol.AuthListener(){
        	@Override
        	public int onTimeStatus(String pointNo, String pierNo) {
        		resultCode = RESULT_OK;
        		handler.sendEmptyMessage(404);
        		return 0;
        	}
        	@Override
        	public int onStatusEnd() {
        		resultCode = RESULT_OK;
        		handler.sendEmptyMessage(405);
        		return 0;
        	}
        	@Override
        	public int onReadStatus(int orderStatus, String time, String pointNo, String pierNo) {
        		resultCode = RESULT_OK;
        		// orderStatus travels as arg1 and time as obj, which is where case 406 reads them.
        		postMessage(406, orderStatus, time);
        		return 0;
        	}
        	@Override
        	public int onError(byte errorCode) {
        		// errCode is kept in the result bundle, so finish returns it to the caller.
        		resultBundle.putInt("errCode", errorCode);
        		handler.sendEmptyMessage(401);
        		return 0;
        	}
        	@Override
        	public boolean isPhaseAllowed(int phase) {
        		return true;
        	}
        });
        
        initBluetooth();
    	TextView hintView = (TextView)findViewById(R.id.tv_unlock_hint);
        // The title follows actionType even when a RentOrder supplies the actual command below.
        if(actionType == -76){
        	titleView.setText(R.string.title_activity_lock);
        	hintView.setText(R.string.string_locking);
        }
        else if(actionType == -70){
        	titleView.setText(R.string.title_activity_querylock);
        	hintView.setText(R.string.string_querylocking);
        }
        else{
        	titleView.setText(R.string.title_activity_unlock);
        	hintView.setText(R.string.string_unlocking);
        }
        resultBundle = new Bundle();
        if(rentEntity!=null){
        	// With a RentOrder, the command comes from its trade type and the password from
        	// rentTimeCompact, and the order is echoed back in the result.
        	lockController.setCommand(toLockCommand(rentEntity.tradeType));
        	lockController.setPassword(rentEntity.rentTimeCompact);
        	resultBundle.putSerializable("RentEntity", rentEntity);
        }
        else{
        	lockController.setCommand(actionType);
        }
        
        //MAC地址获取
        bikeMac = intent.getStringExtra("bike_mac");
    	startTimer();
        //开始连接蓝牙
        boolean bRet = false;
        // The short-circuit skips connect when no client exists, for example when there is no
        // adapter.
        bRet = bleHelper != null && bleHelper.connect(bikeMac);
        AppLogger.info("connect to " + bikeMac + ", result:" + bRet);
        // Without a helper (no adapter) or on failure, message 11 finishes at once without waiting
        // for the countdown.
        if(!bRet){
        	Toast.makeText(this, "连接蓝牙失败",Toast.LENGTH_SHORT).show();
        	handler.sendEmptyMessage(11);
        }
        else{
	        connected = true;
            handler.sendEmptyMessageDelayed(13, 5000);//如果连接不上，5s后再发
	        Toast.makeText(this, "Connect the device...",Toast.LENGTH_LONG).show();
        }
    }
	@Override
    protected void onDestroy() {
        super.onDestroy();
        AppLogger.info("UnlockActivity onDestroy");
        // Stops an active scan so the callback cannot fire on a destroyed screen.
        if(scanning){
        	scanLeDevice(false);
        }
        // Nothing pending may reconnect or talk to the lock once the screen is gone.
        handler.removeCallbacksAndMessages(null);
        if(bleHelper!=null){
        	bleHelper.close();
        }
    }
    @Override
    protected void onResume() {
    	super.onResume();
    	// Restarts the scan only if one was marked active.
    	if(scanning){
    		scanLeDevice(scanning);
    	}
	}
    
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		byte[] value = characteristic.getValue();
		AppLogger.info("onCharRead "+gatt.getDevice().getName()+" read "+characteristic.getUuid().toString()+" -> "+value.length);
		// Every value read from the lock is handed to the protocol, which answers through the
		// sender or the listener.
		lockController.onReceive(value);
	}
    
	
	@Override
	public void dispatchMessage(Message msg) {
		super.dispatchMessage(msg);
		switch (msg.what) {
		case 100:
			// Pre-decrement: starting from 60, the sixtieth message 100 makes it 0 and ends the
			// screen.
			if(--countdown==0){
				this.disconnectAndFinish();
			}
			break;
		case 10:
			// Sent 1 s after discovery; starts the protocol's authentication exchange over the
			// characteristic.
			lockController.startAuth();
			break;
		case 11:
			// Ends the screen without disconnecting; the result is whatever resultCode holds.
			finish();
			break;
		case 404:
			Toast.makeText(this, "开锁成功", Toast.LENGTH_SHORT).show();
			disconnectAndFinish();
			break;
		case 405:
			Toast.makeText(this, "临时开/闭锁成功", Toast.LENGTH_SHORT).show();
			disconnectAndFinish();
			break;
		case 406:
			Toast.makeText(this, "查询锁状态成功", Toast.LENGTH_SHORT).show();
			// Guards against a bundle that is not yet created before storing the query result.
			if(resultBundle==null)
				resultBundle = new Bundle();
			resultBundle.putString("time", (String)msg.obj);
			resultBundle.putInt("state", msg.arg1);
			disconnectAndFinish();
			break;
		case 401:
			Toast.makeText(this, "租车失败",Toast.LENGTH_SHORT).show();
			disconnectAndFinish();
			break;
		case 13:
			AppLogger.info("MSG_GATT_RECONNECTED2");
			//重连后断开，让下次连接失败或成功在回调中处理
			bleHelper.close();
			handler.removeMessages(12);
			// falls through to reconnect
		case 12:
			
			AppLogger.info("MSG_GATT_RECONNECTED reconnect mBLE:"+bleHelper);
			if(bleHelper!=null){
				boolean bRet = bleHelper.connect(bikeMac);
				AppLogger.info("Reconnect ble "+bikeMac+", result:"+bRet);
				// A failed connect leaves no link, so disconnectAndFinish finishes at once, as no
				// onDisconnect will come.
				connected = bRet;
			}
			break;
		}
	}
	@Override
	public void finish() {
		// Every finish path, including onDisconnect, sets the result first. resultCode is RESULT_OK
		// once the lock reported success, else 0.
		returnResult(resultCode);
		super.finish();
	}
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt){
        // If the lock service is missing, nothing is removed and the pending message 13 keeps
        // retrying the connection.
        logServices(bleHelper.getSupportedGattServices());
		AppLogger.info("onServiceDiscover");
        BluetoothGattService gattService = bleHelper.getGattService(SERVICE_UUID);
        if(gattService != null){
        	lockCharacteristic  = gattService.getCharacteristic(UUID.fromString(CHARACTERISTIC_UUID));
        	if(lockCharacteristic!=null)
                bleHelper.setCharacteristicNotification(lockCharacteristic, true);
            AppLogger.info("onServiceDiscover connected");
            // The link is usable now, so the 5 s reconnect retry is cancelled.
            handler.removeMessages(13);
            
        	handler.sendEmptyMessageDelayed(10, 1000);//连接之后1s后开始认证

		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
	/**
	 * Copies everything gathered in resultBundle (the rent order, errCode, time, state) into the
	 * result intent, if the bundle exists.
	 */
	private void returnResult(int _resultCode){
		Intent returnIntent = new Intent();
    	if (resultBundle!=null){
    		returnIntent.putExtras(resultBundle);
    	}
		setResult(_resultCode, returnIntent);  	
	}
}
