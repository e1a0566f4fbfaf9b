/*
 * Turns GATT service types and permission or property bit masks into text for logging. All three
 * masks go through one routine, flagNames, which walks a table of flag constants alongside a table
 * of names with the same index. Each int table must therefore stay in the order of its name table,
 * and the two permission tables must match each other because both use PERMISSION_NAMES.
 */
package app.bluetooth.le.base.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

/**
 * Readable names of GATT service types, permissions and properties for the logs
 */
public class GattUtils {
    /**
     * Entry i is named by PERMISSION_NAMES[i]; reordering either array mislabels bits.
     */
    private static final int[] CHAR_PERMISSIONS = {
            BluetoothGattCharacteristic.PERMISSION_READ,
            BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED,
            BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED,
            BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM,
            BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED,
            BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM};
    /**
     * Must keep the same order as CHAR_PERMISSIONS, since both share PERMISSION_NAMES.
     */
    private static final int[] DESC_PERMISSIONS = {
            BluetoothGattDescriptor.PERMISSION_READ,
            BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED,
            BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED_MITM,
            BluetoothGattDescriptor.PERMISSION_WRITE,
            BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED,
            BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED_MITM,
            BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED,
            BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED_MITM};
    private static final String[] PERMISSION_NAMES = {"READ", "READ_ENCRYPTED", "READ_ENCRYPTED_MITM",
            "WRITE", "WRITE_ENCRYPTED", "WRITE_ENCRYPTED_MITM", "WRITE_SIGNED", "WRITE_SIGNED_MITM"};
    /**
     * Aligned by index with PROPERTY_NAMES.
     */
    private static final int[] CHAR_PROPERTIES = {
            BluetoothGattCharacteristic.PROPERTY_BROADCAST,
            BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PROPERTY_INDICATE,
            BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE,
            BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS};
    private static final String[] PROPERTY_NAMES = {"BROADCAST", "READ", "WRITE_NO_RESPONSE", "WRITE",
            "NOTIFY", "INDICATE", "SIGNED_WRITE", "EXTENDED_PROPS"};

    /**
     * Any other type is shown with its number, for example 5 gives "UNKNOWN(5)".
     */
    public static String getServiceType(int type) {
        if (type == BluetoothGattService.SERVICE_TYPE_PRIMARY) {
            return "PRIMARY";
        }
        return type == BluetoothGattService.SERVICE_TYPE_SECONDARY ? "SECONDARY" : "UNKNOWN(" + type + ")";
    }

    public static String getCharPermission(int permissions) {
        return flagNames(permissions, CHAR_PERMISSIONS, PERMISSION_NAMES);
    }

    public static String getCharProperty(int properties) {
        return flagNames(properties, CHAR_PROPERTIES, PROPERTY_NAMES);
    }

    public static String getDescPermission(int permissions) {
        return flagNames(permissions, DESC_PERMISSIONS, PERMISSION_NAMES);
    }

    /**
     * Names of the flags set in value, joined by '|'
     */
    private static String flagNames(int value, int[] flags, String[] names) {
        StringBuilder text = new StringBuilder();
        // Output follows table order, not bit order: a properties mask with NOTIFY and READ set
        // gives "READ|NOTIFY". Bits absent from the table are dropped, and a mask of 0 gives "".
        for (int i = 0; i < flags.length; i++) {
            if ((value & flags[i]) != 0) {
                // The separator is added only once text is non-empty, so the result never starts
                // with '|'.
                text.append(text.length() == 0 ? "" : "|").append(names[i]);
            }
        }
        return text.toString();
    }
}
