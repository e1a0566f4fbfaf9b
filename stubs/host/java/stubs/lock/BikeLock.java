// Stand-in for the bike's Bluetooth lock (a device), a GATT peer on Robolectric's Bluetooth shadows.
// It offers service fff0 with characteristic fff6 (write, notify, CCC descriptor 2902), reads the
// 18-byte frames the app writes and answers them by notification: phase one (cid 0), phase two
// (cid 1), then the command (cid 2): B0/B1 unlock, B3/B4 temporary unlock/lock, BA state query.
package stubs.lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import app.update.ByteStrings;
import app.update.TeaCipher;

import com.torraren.bicyclexa.model.BikeLockProtocol;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

public class BikeLock implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
	private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID CHARACTERISTIC = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
	private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** The TEA key the lock shares with the app build. */
	private static final byte[] KEY = ReflectionHelpers.<String>getStaticField(BikeLockProtocol.class, "cipherKey").getBytes();

	/** What a BA query reports: 0 open (riding), 1 locked at a pier, 2 temporarily locked. */
	public int state;
	/** When the state last changed, by the lock's clock. */
	public Date stateTime = new Date();
	/** The point (4 hex digits) and pier (2 hex digits) the lock reports after an unlock and in a query. */
	public String point = "0001", pier = "05";
	/** 0x04 refuses phase two; any other nonzero status fails the command. */
	public int status;
	/** Reads frames but never answers. */
	public boolean silent;

	private final Handler main = new Handler(Looper.getMainLooper());
	private boolean notifying;
	private byte[] phaseTwo;

	/** Puts the lock within reach: connections to this MAC reach it. */
	public static BikeLock at(String mac) {
		BikeLock lock = new BikeLock();
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setGattConnectionInterceptor(lock);
		return lock;
	}

	/** CRC-16/MODBUS (reflected polynomial 0xA001, start 0xFFFF) of a frame's bytes 1 to 14. */
	public static int crc(byte[] frame) {
		int crc = 0xFFFF;
		for (int i = 1; i < 15; i++) {
			crc ^= frame[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc >>> 1) ^ ((crc & 1) * 0xA001);
			}
		}
		return crc;
	}

	/** An 18-byte frame: 0xAA, length 16, cid, 12 data bytes, CRC (big-endian), 0xCC. */
	public static byte[] frame(int cid, byte[] data) {
		byte[] frame = new byte[18];
		frame[0] = (byte) 0xAA;
		frame[1] = 16;
		frame[2] = (byte) cid;
		System.arraycopy(data, 0, frame, 3, data.length);
		BikeLockProtocol.writeShort((short) crc(frame), frame, 15);
		frame[17] = (byte) 0xCC;
		return frame;
	}

	@Override
	public void onNewGattConnection(final BluetoothGatt gatt) {
		final ShadowBluetoothGatt shadow = shadowOf(gatt);
		final BluetoothGattCallback app = shadow.getGattCallback();
		final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		final BluetoothGattCharacteristic fff6 = new BluetoothGattCharacteristic(CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		fff6.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(fff6);
		shadow.addDiscoverableService(service);
		notifying = false;
		// the radio's side: every callback reaches the app later, on the main looper
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				main.post(() -> app.onConnectionStateChange(g, status, newState));
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				main.post(() -> app.onServicesDiscovered(g, status));
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				notifying = Arrays.equals(shadow.getLatestWrittenBytes(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				byte[] written = shadow.getLatestWrittenBytes().clone();
				main.post(() -> answer(app, g, fff6, written));
			}
		});
		main.post(() -> shadow.notifyConnection(gatt.getDevice().getAddress()));
	}

	private void answer(BluetoothGattCallback app, BluetoothGatt gatt, BluetoothGattCharacteristic fff6, byte[] in) {
		if (silent || in.length != 18 || in[0] != (byte) 0xAA || in[17] != (byte) 0xCC
				|| (short) crc(in) != BikeLockProtocol.readShort(in, 15)) {
			return;
		}
		byte[] out = new byte[12];
		if (in[2] == 0) { // rand + devId: the first 4 bytes of their cipher and 4 of the lock's own
			byte[] sealed = new byte[8];
			TeaCipher.crypt(in, 3, 8, sealed, 0, KEY, 'e');
			System.arraycopy(sealed, 0, out, 0, 4);
			BikeLockProtocol.writeInt((int) System.nanoTime(), out, 4);
			phaseTwo = new byte[8];
			TeaCipher.crypt(out, 0, 8, phaseTwo, 0, KEY, 'e');
		} else if (in[2] == 1) { // the first 4 bytes of the cipher of that answer
			boolean match = phaseTwo != null && BikeLockProtocol.readInt(in, 3) == BikeLockProtocol.readInt(phaseTwo, 0);
			out[0] = (byte) (status == 0x04 || !match ? 0x04 : 0);
			phaseTwo = out[0] == 0 ? phaseTwo : null;
		} else if (in[2] == 2 && phaseTwo != null) { // lock id (4 bytes), command, password
			byte command = in[7];
			out[0] = (byte) status;
			if (out[0] == 0 && command != (byte) 0xBA) {
				state = command == (byte) 0xB4 ? 2 : 0;
				stateTime = new Date();
			}
			out[1] = (byte) state; // then a query's time (7 BCD bytes), then point and pier
			String time = command == (byte) 0xBA ? new SimpleDateFormat("yyyyMMddHHmmss").format(stateTime) : "";
			ByteStrings.writeHex(time + point + pier, out, 2);
		} else {
			return;
		}
		if (notifying) {
			byte[] frame = frame(in[2], out);
			fff6.setValue(frame);
			app.onCharacteristicChanged(gatt, fff6, frame);
		}
	}
}
