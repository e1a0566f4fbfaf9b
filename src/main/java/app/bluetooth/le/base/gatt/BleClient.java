/*
 * Wraps one GATT connection for the listeners set on it. initialize() must succeed first, since
 * connect() refuses while no adapter is held. connect() then starts the link, and the shared
 * callback asks for service discovery as soon as the state turns connected, reporting success to
 * OnServiceDiscoverListener. Only after that do getGattService, setCharacteristicNotification and
 * writeCharacteristic have services to work on. Every operation goes through the single
 * bluetoothGatt field, so once close() nulls it they all do nothing until the next connect().
 */
package app.bluetooth.le.base.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.List;
import java.util.UUID;

/**
 * GATT client over android.bluetooth: connects to one device by MAC, discovers its services once
 * connected and hands services, reads, notifications and disconnects to the listeners.
 */
public class BleClient {
    /**
     * Client Characteristic Configuration descriptor, written to switch notifications on or off
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Called only after a discovery that reported GATT_SUCCESS; a failed discovery reaches no
     * listener.
     */
    public interface OnServiceDiscoverListener {
        void onServicesDiscovered(BluetoothGatt gatt);
    }

    /**
     * Receives real read responses with their own status and also changed values from
     * notifications, which always come with GATT_SUCCESS, so the status cannot tell the two apart.
     */
    public interface OnDataAvailableListener {
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
    }

    /**
     * Called on every change to STATE_DISCONNECTED, whatever the status argument is.
     */
    public interface OnDisconnectListener {
        void onDisconnect(BluetoothGatt gatt);
    }

    private final Context context;
    /**
     * Null until initialize() finds an adapter; connect() returns false while it is null.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set by each connect() and cleared only by close(); every other method checks it for null
     * first.
     */
    private BluetoothGatt bluetoothGatt;
    private OnServiceDiscoverListener onServiceDiscoverListener;
    private OnDataAvailableListener onDataAvailableListener;
    private OnDisconnectListener onDisconnectListener;

    public BleClient(Context context) {
        this.context = context;
    }

    public void setOnServiceDiscoverListener(OnServiceDiscoverListener listener) {
        onServiceDiscoverListener = listener;
    }

    public void setOnDataAvailableListener(OnDataAvailableListener listener) {
        onDataAvailableListener = listener;
    }

    public void setOnDisconnectListener(OnDisconnectListener listener) {
        onDisconnectListener = listener;
    }

    /**
     * One callback instance serves every connection and reads the listener fields at event time,
     * so a listener set after connect() still gets later events.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Connecting and disconnecting states match neither branch and are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Services are unknown until discovery finishes, so discovery starts here and its
                // outcome arrives in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && onDisconnectListener != null) {
                onDisconnectListener.onDisconnect(gatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && onServiceDiscoverListener != null) {
                onServiceDiscoverListener.onServicesDiscovered(gatt);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (onDataAvailableListener != null) {
                onDataAvailableListener.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        /**
         * The lock answers by notification, so a changed value is handed on as a successful read
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (onDataAvailableListener != null) {
                onDataAvailableListener.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            }
        }
    };

    /**
     * Gets the local Bluetooth adapter
     *
     * @return true when the device has one
     */
    public boolean initialize() {
        // getSystemService can return null, and initialize() then reports false instead of
        // throwing.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null;
    }

    /**
     * Connects to the GATT server of the device with this MAC; the result comes to the callback
     *
     * @return true when the connection was started
     */
    public boolean connect(String address) {
        // checkBluetoothAddress accepts only the upper-case colon form, so "00:11:22:AA:BB:CC"
        // passes but the same address in lower case makes connect() return false.
        if (bluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        // autoConnect false asks for a direct connection attempt; the returned BluetoothGatt
        // replaces any earlier one held in the field.
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(context, false, gattCallback);
        return bluetoothGatt != null;
    }

    /**
     * Keeps the BluetoothGatt object; the disconnect is reported later through
     * onConnectionStateChange, and close() is still needed to release it.
     */
    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    /**
     * Nulling the field makes a second close() and all later operations do nothing.
     */
    public void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null when no connection is held; otherwise the list holds only what discovery has found
        // so far.
        return bluetoothGatt == null ? null : bluetoothGatt.getServices();
    }

    public BluetoothGattService getGattService(String uuid) {
        // UUID.fromString throws IllegalArgumentException for malformed text, while a well-formed
        // UUID the device lacks gives null.
        return bluetoothGatt == null ? null : bluetoothGatt.getService(UUID.fromString(uuid));
    }

    /**
     * Switches notifications of the characteristic on or off, locally and in its CCC descriptor
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothGatt == null) {
            return;
        }
        // This only enables local delivery of changes; the peripheral starts sending once the CCC
        // descriptor below is written.
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // A characteristic without a CCC descriptor gets only the local switch.
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // The write is asynchronous, and its result would come to onDescriptorWrite, which the
            // callback here does not override.
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Writes the value already set on the characteristic to the device
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The write is asynchronous, and its outcome reaches no listener because
        // onCharacteristicWrite is not overridden.
        if (bluetoothGatt != null) {
            bluetoothGatt.writeCharacteristic(characteristic);
        }
    }
}
