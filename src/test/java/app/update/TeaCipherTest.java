/*
 * Exercises TeaCipher.crypt. It takes a source range, a destination offset, a key and a mode of
 * 'e' or 'd', and returns the number of bytes written. The round trip covers two 8-byte blocks
 * under keys of 16, 5 and 0 bytes.
 */
package app.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class TeaCipherTest {

	@Test
	public void decryptUndoesEncryptWithFullShortAndEmptyKeys() {
		byte[] plain = "abc123\0\0xyz789\0\0".getBytes();
		// Keys shorter than 16 bytes must still round-trip; the second test shows they behave as
		// if padded with zeros to 16 bytes.
		for (byte[] key : new byte[][] {"0123456789abcdef".getBytes(), "short".getBytes(), new byte[0]}) {
			byte[] secret = new byte[16], back = new byte[16];
			assertEquals(16, TeaCipher.crypt(plain, 0, 16, secret, 0, key, 'e'));
			assertFalse(Arrays.equals(plain, secret));
			assertEquals(16, TeaCipher.crypt(secret, 0, 16, back, 0, key, 'd'));
			assertArrayEquals(plain, back);
		}
	}

	@Test
	public void passwordTextIsStableTeaWithZeroPaddedKey() {
		byte[] out = new byte[8], padded = new byte[8];
		// TEA's published vector for an all-zero key and block: 41ea3a0a 94baa940 (words written little-endian)
		TeaCipher.crypt(new byte[8], 0, 8, out, 0, "".getBytes(), 'e');
		assertEquals("0A3AEA4140A9BA94", ByteStrings.toHexString(out, 0, 8));
		TeaCipher.crypt("abc123\0\0".getBytes(), 0, 8, out, 0, "short".getBytes(), 'e');
		// The same plaintext under "short" padded with zeros to 16 bytes must give exactly the
		// ciphertext produced with the 5-byte key.
		TeaCipher.crypt("abc123\0\0".getBytes(), 0, 8, padded, 0, Arrays.copyOf("short".getBytes(), 16), 'e');
		assertArrayEquals(padded, out);
	}
}
