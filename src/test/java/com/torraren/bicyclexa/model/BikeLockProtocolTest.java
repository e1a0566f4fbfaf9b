/*
 * Tests the bike lock protocol's frames, authentication phases, command replies and helpers. Every
 * protocol made by protocol() writes outgoing frames to sent and reports lock events as short
 * strings in heard. BikeLock.frame builds replies and BikeLock.crc computes checksums. The shared
 * KEY lets the tests compute the answers the protocol expects.
 */
package com.torraren.bicyclexa.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torraren.bicyclexa.AppTestBase;

import app.update.ByteStrings;
import app.update.DateUtils;
import app.update.TeaCipher;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import stubs.lock.BikeLock;

public class BikeLockProtocolTest extends AppTestBase {
	/**
	 * The key is read from BikeLockProtocol's private static field cipherKey by reflection, so the
	 * tests always use the protocol's own key.
	 */
	private static final byte[] KEY = ReflectionHelpers.<String>getStaticField(BikeLockProtocol.class, "cipherKey").getBytes();
	/**
	 * Each frame is cloned on arrival so that later writes to the same array cannot change what
	 * was recorded.
	 */
	private final List<byte[]> sent = new ArrayList<>();
	private final List<String> heard = new ArrayList<>();

	/**
	 * Uses cid 0x1234 and lock id "00010003". The listener allows every phase and records each
	 * callback, so assertions compare the heard list in order.
	 */
	private BikeLockProtocol protocol(int command) {
		BikeLockProtocol protocol = new BikeLockProtocol(0x1234, "00010003");
		protocol.setCommand((byte) command);
		protocol.setSender(new BikeLockProtocol.Sender() {
			@Override
			public int sendData(byte[] data) {
				sent.add(data.clone());
				return 0;
			}

			@Override
			public int connect() {
				return 0;
			}
		});
		protocol.setListener(new BikeLockProtocol.AuthListener() {
			@Override
			public int onReadStatus(int state, String time, String point, String pier) {
				heard.add("state " + state + " " + time + " " + point + " " + pier);
				return 0;
			}

			@Override
			public int onTimeStatus(String point, String pier) {
				heard.add("unlocked " + point + " " + pier);
				return 0;
			}

			@Override
			public int onError(byte code) {
				heard.add("error " + code);
				return 0;
			}

			@Override
			public boolean isPhaseAllowed(int phase) {
				return true;
			}

			@Override
			public int onStatusEnd() {
				heard.add("done");
				return 0;
			}
		});
		return protocol;
	}

	/**
	 * Encrypts the 8 bytes at from with TeaCipher in mode 'e' and returns them in a new array.
	 */
	private static byte[] cipher(byte[] data, int from) {
		byte[] out = new byte[8];
		TeaCipher.crypt(data, from, 8, out, 0, KEY, 'e');
		return out;
	}

	@Test
	public void framesCarryHeadLengthCidCrcAndTail() {
		protocol(0xBA).startAuth();
		byte[] one = sent.get(0);
		// A frame is 18 bytes: 0xAA at offset 0, length 16 at offset 1 (18 less head and tail),
		// phase at offset 2, cid at offset 7, CRC at offset 15 and 0xCC at offset 17.
		assertEquals(18, one.length);
		assertArrayEquals(new byte[] {(byte) 0xAA, 16, 0}, Arrays.copyOf(one, 3));
		assertEquals(0x1234, BikeLockProtocol.readInt(one, 7));
		assertEquals((short) BikeLock.crc(one), BikeLockProtocol.readShort(one, 15));
		assertEquals((byte) 0xCC, one[17]);
		BikeLockProtocol protocol = protocol(0xB3);
		byte[] reply = BikeLock.frame(2, new byte[12]);
		// Flipping a bit at offset 16, the CRC's second byte, must make the protocol drop the
		// frame without any callback.
		reply[16] ^= 1;
		protocol.onReceive(reply);
		assertTrue(heard.isEmpty());
		// Once the bit is restored, the frame is valid again.
		reply[16] ^= 1;
		protocol.onReceive(Arrays.copyOf(reply, 10)); // frames may come in pieces
		protocol.onReceive(Arrays.copyOfRange(reply, 10, 18));
		assertEquals(Arrays.asList("done"), heard);
	}

	@Test
	public void noiseAndStrayBytesBeforeAFrameAreSkipped() {
		BikeLockProtocol protocol = protocol(0xB3);
		byte[] frame = BikeLock.frame(2, new byte[12]);
		for (int i = 0; i < 3; i++) {
			// Frames with no 0xAA start byte are thrown away without a callback.
			protocol.onReceive(new byte[18]); // no frame start
		}
		// The three stray bytes before the frame are skipped. The second buffer ends part way
		// through a frame, and the frame is completed by the next call.
		protocol.onReceive(ByteBuffer.allocate(21).put(new byte[] {1, 2, 3}).put(frame).array());
		protocol.onReceive(ByteBuffer.allocate(18).put(new byte[] {1, 2, 3}).put(frame, 0, 15).array());
		protocol.onReceive(Arrays.copyOfRange(frame, 15, 18));
		assertEquals(Arrays.asList("done", "done"), heard);
	}

	@Test
	public void authPhasesCheckTheLocksAnswers() {
		BikeLockProtocol protocol = protocol(0xB0);
		// The password set here shows up at the end of the phase-2 frame.
		protocol.setPassword("1234");
		protocol.startAuth();
		byte[] answer = new byte[12];
		protocol.onReceive(BikeLock.frame(0, answer)); // not the cipher of rand + devId
		assertEquals(Arrays.asList("error 4"), heard);
		// The wrong answer is reported as error 4 and no second frame is sent.
		assertEquals(1, sent.size());
		// The right answer puts the first 4 bytes of the encrypted 8 bytes from offset 3 of the
		// first frame into the reply. answer[5] adds a changed byte, so the next check depends on
		// the lock's data.
		System.arraycopy(cipher(sent.get(0), 3), 0, answer, 0, 4);
		answer[5] = 0x77;
		protocol.onReceive(BikeLock.frame(0, answer));
		byte[] two = sent.get(1);
		assertEquals(1, two[2]);
		// The phase-1 frame carries the first 4 bytes of the encrypted reply data, showing that
		// the protocol encrypts what the lock sent.
		assertArrayEquals(Arrays.copyOf(cipher(answer, 0), 4), Arrays.copyOfRange(two, 3, 7));
		// A one-byte phase-1 reply of 4 is reported as error 4, and a 12-byte reply of zeros moves
		// on to phase 2.
		protocol.onReceive(BikeLock.frame(1, new byte[] {4}));
		assertEquals(Arrays.asList("error 4", "error 4"), heard);
		protocol.onReceive(BikeLock.frame(1, new byte[12]));
		// The 8 bytes from offset 3 read 00 01 00 03 for the lock id, B0 for the command, 12 34
		// for the password and a final 00.
		assertEquals("00010003B0123400", ByteStrings.toHexString(sent.get(2), 3, 8)); // lock id, B0, password
		assertEquals(2, sent.get(2)[2]);
	}

	@Test
	public void commandRepliesAndErrorCodes() throws Exception {
		// For B0, byte 0 is the status and bytes 3 and 4 give point "0001" and pier "05". For BA,
		// byte 1 is the state, bytes 2 to 8 are the time as hex digits, and bytes 9 to 11 give
		// point and pier. A B4 reply starting with 1 is reported as error 1.
		protocol(0xB0).onReceive(BikeLock.frame(2, new byte[] {0, 0, 0x00, 0x01, 0x05}));
		protocol(0xBA).onReceive(BikeLock.frame(2, new byte[] {0, 2, 0x20, 0x26, 0x12, 0x16, 0x07, 0x30, 0x05, 0x00, 0x01, 0x05}));
		protocol(0xB4).onReceive(BikeLock.frame(2, new byte[] {1}));
		assertEquals(Arrays.asList("unlocked 0001 05", "state 2 20261216073005 0001 05", "error 1"), heard);
		// DateUtils.parseDate accepts both the packed 14-digit form and the dashed form and gives
		// the same date.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-16 07:30:05"), DateUtils.parseDate("20261216073005"));
		assertEquals(DateUtils.parseDate("20261216073005"), DateUtils.parseDate("2026-12-16 07:30:05"));
		assertEquals("认证错误", BikeLockProtocol.errorMessage(0x04));
		assertEquals("连接失败", BikeLockProtocol.errorMessage(16));
		assertEquals("失败", BikeLockProtocol.errorMessage(1));
		// Codes with no message of their own, such as 10, get the unknown-error text.
		assertEquals("未知错误", BikeLockProtocol.errorMessage(10));
		// Codes 1 and 4 count as retryable and 2 does not. Codes 0 and 2 count as success and 1
		// does not.
		assertTrue(BikeLockProtocol.isRetryError(1) && BikeLockProtocol.isRetryError(4) && !BikeLockProtocol.isRetryError(2));
		assertTrue(BikeLockProtocol.isSuccessCode(0) && BikeLockProtocol.isSuccessCode(2) && !BikeLockProtocol.isSuccessCode(1));
	}

	@Test
	public void scanTextGivesTheLockMacOrTheBikeNumber() {
		byte[] mac = {(byte) 0xC8, (byte) 0xFD, 0x19, 0, 0, 0x03};
		byte[] clear = new byte[8];
		// Each MAC byte is stored negated in bytes 1 to 6 of an 8-byte block. Bytes 0 and 7 stay
		// zero before the block is encrypted.
		for (int i = 0; i < 6; i++) {
			clear[i + 1] = (byte) -mac[i]; // decodeMac inverts the bits, then adds 1
		}
		// The encrypted block is appended as 16 hex characters after the last slash, which is
		// where decodeMac reads it.
		String code = "http://bike.example/q/" + ByteStrings.toHexString(cipher(clear, 0), 0, 8);
		assertEquals("C8:FD:19:00:00:03", BikeLockProtocol.decodeMac(code));
		// A tail starting with N is not a MAC block, so decodeMac returns null.
		assertNull(BikeLockProtocol.decodeMac("http://bike.example/q/N00010003"));
		assertEquals("00010003", BikeLockProtocol.normalizeId("http://bike.example/q/N00010003"));
		// normalizeId takes the id after an N. A tail without N gives an empty string, and a short
		// bare id such as "10003" is padded with zeros to eight digits.
		assertEquals("", BikeLockProtocol.normalizeId("http://bike.example/q/00010003"));
		assertEquals("00010003", BikeLockProtocol.normalizeId("10003"));
	}
}
