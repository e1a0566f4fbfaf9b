package com.torraren.bicyclexa;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import app.bluetooth.le.base.gatt.BleClient;
import app.bluetooth.le.base.gatt.GattUtils;
import app.update.AppLogger;
import com.torraren.bicyclexa.model.BikeLockProtocol;

import java.util.List;
import java.util.UUID;

/**
 * GATT client- connect to BLE device,
 * then send specify packet to BLE device
 */
public class BleSession implements BleClient.OnServiceDiscoverListener, BleClient.OnDataAvailableListener {
    /**
     * Both are 16-bit UUIDs on the Bluetooth base UUID. Service fff0 holds characteristic fff6,
     * which is used both for writes and for notifications.
     */
    public static String serviceUuid = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static String characteristicUuid = "0000fff6-0000-1000-8000-00805f9b34fb";

    Context context;
    private BleClient bleClient;
    boolean reconnecting;
    /**
     * last packet sent to the device, kept for resending
     */
    private byte[] pendingPacket = null;
    private int resendCount = 0;

    private boolean charRead = false;
    /**
     * Set by close, so the disconnect that follows is final
     */
    private boolean closing = false;
    /**
     * Receives the result of the protocol layer
     */
    private BikeLockProtocol.AuthListener resultCallback = null;

    private BluetoothAdapter bluetoothAdapter = null;
    BluetoothGattCharacteristic writeCharacteristic = null;
    private BikeLockProtocol protocol = null;

    String lockId = null;
    int userId = -1;
    private String macAddress;
    private int connectAttempts = 0;
    /**
     * A disconnect is final once connectAttempts equals this. The connect-timeout path itself
     * retries while the count is below 3.
     */
    private static final int BLECONNECT_ATTEMPTS = 2;
    private static final int BLE_CHUNK_DELAY = 50;
    private String customPayload = null;

    /**
     * Must be built on a thread with a Looper, because timerHandler is created with the
     * no-argument Handler constructor.
     */
    public BleSession(Context context, Handler handler) {
        this.context = context;
        initBle();
    }

    /**
     * Logs the GATT services, characteristics and descriptors
     */
    private void logGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }

        for (BluetoothGattService gattService : gattServices) {
            AppLogger.info("-->service type:" + GattUtils.getServiceType(gattService.getType()));
            AppLogger.info("-->includedServices size:" + gattService.getIncludedServices().size());
            AppLogger.info("-->service uuid:" + gattService.getUuid());

            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                AppLogger.info("---->char uuid:" + gattCharacteristic.getUuid());
                AppLogger.info("---->char permission:" + GattUtils.getCharPermission(gattCharacteristic.getPermissions()));
                AppLogger.info("---->char property:" + GattUtils.getCharProperty(gattCharacteristic.getProperties()));

                byte[] data = gattCharacteristic.getValue();
                if (data != null && data.length > 0) {
                    AppLogger.info("---->char value:" + new String(data));
                }

                for (BluetoothGattDescriptor gattDescriptor : gattCharacteristic.getDescriptors()) {
                    AppLogger.info("-------->desc uuid:" + gattDescriptor.getUuid());
                    AppLogger.info("-------->desc permission:" + GattUtils.getDescPermission(gattDescriptor.getPermissions()));
                    data = gattDescriptor.getValue();
                    if (data != null && data.length > 0) {
                        AppLogger.info("-------->desc value:" + new String(data));
                    }
                }
            }
        }
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     * and GATT connection
     *
     * @return Return true if the initialization is successful.
     */
    private boolean initBle() {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            return false;
        }

        Log.i("BLESession", "initialize Bluetooth, has BLE system");

        BluetoothManager btm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = btm.getAdapter();

        if (bluetoothAdapter == null) {
            Toast.makeText(context, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return false;
        }

        Log.i("BLESession", "mBluetoothAdapter = " + bluetoothAdapter);

        bluetoothAdapter.enable();
        Log.i("BLESession", "mBluetoothAdapter.enable");

        bleClient = new BleClient(context);
        if (!bleClient.initialize()) {
            Log.e("BLESession", "Unable to initialize Bluetooth");
            return false;
        }

        Log.i("BLESession", "mBLE = e" + bleClient);
        bleClient.setOnServiceDiscoverListener(this);
        bleClient.setOnDataAvailableListener(this);
        bleClient.setOnDisconnectListener(new BleClient.OnDisconnectListener() {
            @Override
            public void onDisconnect(BluetoothGatt gatt) {
                AppLogger.info("onDisconnect to close ble");
                // Final teardown happens once a characteristic read has arrived, close was called
                // or 2 attempts are counted. Otherwise the link is closed and a reconnect is
                // scheduled in 5 s.
                if (charRead || closing || connectAttempts == BLECONNECT_ATTEMPTS) {
                    timerHandler.removeMessages(MSG_GATT_CONNECT_TIMEOUT);
                    bleClient.close();
                    // Set to null so a later MSG_GATT_RECONNECTED skips the reconnect.
                    bleClient = null;
                    writeCharacteristic = null;
                    // A disconnect that close asked for is no error.
                    if (!closing && connectAttempts == BLECONNECT_ATTEMPTS) {
                        resultCallback.onError((byte) 16);
                    }
                } else {
                    // Resends are stopped because writeCharacteristic is cleared, and writes would
                    // be dropped until services are found again.
                    timerHandler.removeMessages(MSG_RESEND_GATT_PACKET);
                    writeCharacteristic = null;
                    bleClient.close();
                    AppLogger.info("After 5s to reconnect");
                    timerHandler.sendEmptyMessageDelayed(MSG_GATT_RECONNECTED, 5000);
                }
            }
        });

        return true;
    }

    /**
     * When device connected and read from device- Characteristics,
     * then pass data to the protocol layer
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        byte[] data = characteristic.getValue();

        AppLogger.info("onCharRead " + gatt.getDevice().getName() + " read "
                + characteristic.getUuid().toString() + " -> " + data.length);

        // Once set, any later disconnect takes the final teardown path instead of reconnecting.
        charRead = true;
        /**
         * Send data to protocol layer
         */
        protocol.onReceive(data);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt) {
        List<BluetoothGattService> gattServices = bleClient.getSupportedGattServices();
        logGattServices(gattServices);

        AppLogger.info("onServiceDiscover");
        /**
         * Step 1- Get specify Gatt Service by uuid
         */
        BluetoothGattService gattService = bleClient.getGattService(serviceUuid);
        // If the service is missing, the connect timeout stays armed, and its handler closes the
        // link and retries.
        if (gattService != null) {
            /**
             * Step 2- Get specify Gatt characteristics by uuid
             */
            writeCharacteristic = gattService
                    .getCharacteristic(UUID.fromString(characteristicUuid));

            if (writeCharacteristic != null) {
                bleClient.setCharacteristicNotification(writeCharacteristic, true);
            }

            AppLogger.info("onServiceDiscover connected");
            /**
             * Step 3- Start authentication after a short delay
             */
            timerHandler.removeMessages(MSG_GATT_CONNECT_TIMEOUT);
            timerHandler.sendEmptyMessageDelayed(MSG_GATT_START_AUTH, 1500);
        }
    }
    static final int MSG_GATT_START_AUTH = 10;
    static final int MSG_GATT_RECONNECTED = 11;
    static final int MSG_GATT_CONNECT_TIMEOUT = 12;
    static final int MSG_RESEND_GATT_PACKET = 13;
    /**
     * Used as timer for BLE
     */
    Handler timerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GATT_START_AUTH:
                    protocol.startAuth();
                    break;
                case MSG_GATT_RECONNECTED:
                    AppLogger.info("MSG_GATT_RECONNECTED reconnect mBLE:" + bleClient);
                    final boolean result;
                    if (bleClient != null) {
                        // Each reconnect is guarded by its own 5 s timeout.
                        timerHandler.sendEmptyMessageDelayed(MSG_GATT_CONNECT_TIMEOUT, 5000);
                        /**
                         * Try to re-connect device
                         */
                        result = bleClient.connect(macAddress);
                        AppLogger.info("Reconnect ble " + macAddress + ", result:" + result);
                        reconnecting = true;
                    }
                    break;
                case MSG_GATT_CONNECT_TIMEOUT:
                    AppLogger.info("MSG_GATT_CONNECT_TIMEOUT");
                    timerHandler.removeMessages(MSG_GATT_RECONNECTED);
                    bleClient.close();
                    // Only connect() resets this count. Timeouts 1 and 2 schedule a reconnect
                    // after 1.5 s, and timeout 3 reports error 16.
                    connectAttempts += 1;
                    /**
                     * Retry to connect BLE maximum 3 times
                     */
                    if (connectAttempts < 3) {
                        timerHandler.sendEmptyMessageDelayed(MSG_GATT_RECONNECTED, 1500);
                    } else {
                        AppLogger.info("Rety " + connectAttempts + ", No device");
                        resultCallback.onError((byte) 16);
                    }
                    break;
                case MSG_RESEND_GATT_PACKET:
                    resendCount += 1;
                    AppLogger.info("Resend GATT packet[" + resendCount + "]");
                    // sendData resets the count and each resend re-arms 8 s. The 4th firing
                    // reports error 10, about 32 s after the first send, after 3 resends.
                    if (resendCount > 3) {
                        resultCallback.onError((byte) 10);
                        return;
                    } else if (pendingPacket != null) {
                        timerHandler.sendEmptyMessageDelayed(MSG_RESEND_GATT_PACKET, 8000);
                        ChunkSender chunkSender = new ChunkSender(pendingPacket);
                        chunkSender.start();
                    }
                    break;
                default:
                    break;
            }
            // Skipped on the error return above.
            super.handleMessage(msg);
        }
    };

    /**
     * Sends protocol packets to the device and schedules a resend
     */
    BikeLockProtocol.Sender protocolSender = new BikeLockProtocol.Sender() {
        @Override
        public int connect() {
            // Clears the pending packet and its timer so nothing is resent after this.
            pendingPacket = null;
            timerHandler.removeMessages(MSG_RESEND_GATT_PACKET);
            return 0;
        }

        @Override
        public int sendData(byte[] data) {
            // Each new packet replaces the pending one and restarts the resend count at 0.
            resendCount = 0;
            timerHandler.removeMessages(MSG_RESEND_GATT_PACKET);
            // prevent lost and retry after 8s
            pendingPacket = data;
            timerHandler.sendEmptyMessageDelayed(MSG_RESEND_GATT_PACKET, 8000);

            ChunkSender chunkSender = new ChunkSender(data);
            // Runs on its own thread so the per-chunk sleeps do not block timerHandler.
            chunkSender.start();

            return 0;
        }
    };

    public void close() {
        if (timerHandler != null) {
            // Every timer is cancelled here, and the disconnect that follows is final.
            timerHandler.removeCallbacksAndMessages(null);
        }
        closing = true;

        if (bleClient != null) {
            bleClient.disconnect();
        }
    }

    /**
     * Connect BLE device with MAC
     */
    public boolean connect(int userId, String lockId, String macStr, byte code, byte[] lockKey, BikeLockProtocol.AuthListener resultCallback) {
        AppLogger.info("BLE connect to " + macStr);

        if (bleClient == null || !bleClient.connect(macStr)) {
            return false;
        }
        connectAttempts = 0;
        charRead = false;
        closing = false;

        // Armed only after bleClient.connect accepted the address.
        timerHandler.sendEmptyMessageDelayed(MSG_GATT_CONNECT_TIMEOUT, 5000);

        this.lockId = lockId;
        this.userId = userId;

        // A fresh protocol per connect. customPayload is applied only when it is non-null.
        protocol = new BikeLockProtocol(this.userId, this.lockId);
        if (customPayload != null) {
            protocol.setPassword(customPayload);
        }

        this.resultCallback = resultCallback;
        // Listener and sender are set before lockKey is fed in.
        protocol.setListener(resultCallback);
        protocol.setSender(protocolSender);
        protocol.setCommand(code);
        if (lockKey != null) {
            protocol.onDataReceived(lockKey);
        }

        // Stored only on success. Reconnects use this address.
        this.macAddress = macStr;

        return true;
    }

    /**
     * Sets the value handed to the protocol on the next connect
     */
    public void setCustomPayload(String userInputLockId) {
        // Takes effect on the next connect(), when the protocol is rebuilt.
        customPayload = userInputLockId;
    }

    /**
     * low layer to write data into GATT Server, low level method
     */
    public void writePacket(byte[] packet) {
        AppLogger.info("GattCharacteristic for write= " + writeCharacteristic);

        // Does nothing while writeCharacteristic is null, before discovery or after a disconnect.
        // The resend timer covers dropped packets.
        // Read once: a disconnect on the main thread may clear both fields meanwhile.
        BluetoothGattCharacteristic characteristic = writeCharacteristic;
        BleClient client = bleClient;
        if (characteristic != null && client != null) {
            boolean result = characteristic.setValue(packet);
            /**
             * Write data into GATT Server
             */
            client.writeCharacteristic(characteristic);
            AppLogger.info("sent " + packet.length + " bites to bluetooth, ret=" + result);
        }
    }

    /**
     * Send out command to BLE device
     * in chunks of 18 bytes
     */
    public void sendChunked(byte[] packet) {

        int pos = 0;
        int length = 0;

        length = packet.length;

        byte[] bleData = null;

        // For a 40-byte packet this writes chunks of 18, 18 and 4 bytes, each after a 50 ms sleep.
        // An empty packet writes nothing.
        while (pos < length) {
            /**
             * Delay for writing package to BLE service
             */
            try {
                Thread.sleep(BLE_CHUNK_DELAY);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            int restLength = length - pos ;
            int bleLength = (restLength> 18 ) ? 18 : restLength;

            bleData = new byte[bleLength];
            for (int i = 0; i < bleLength; i++) {
                bleData[i] = packet[pos + i];
            }

            pos += bleLength;

            writePacket(bleData);
        }
    }

    /**
     * Writes data to GATT in chunks on a separate thread
     */
    public class ChunkSender extends Thread {
        byte[] data;

        public ChunkSender(byte[] data) {
            this.data = data;
        }

        @Override
        public void run() {
            sendChunked(data);
        }
    }
}
