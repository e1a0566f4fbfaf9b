/*
 * Turns a byte key into the four words BlockProcessor reads through the package-private field.
 */
package app.update;

import java.util.Arrays;

/**
 * The four 32-bit TEA key words, read little-endian from a 16-byte key. A shorter key is
 * zero-padded and a longer one cut to 16 bytes, unless strict is set: then only a 16-byte key is
 * accepted.
 */
public class TeaKeySchedule {
    final int[] words = new int[4];

    public TeaKeySchedule(byte[] key, boolean strict) {
        if (strict && key.length != 16) {
            throw new IllegalArgumentException("TEA key must be 16 bytes");
        }
        // copyOf pads with zeros or truncates; a 10-byte key leaves bytes 10 to 15 zero, so
        // words[3] is 0.
        byte[] full = Arrays.copyOf(key, 16);
        for (int i = 0; i < 4; i++) {
            words[i] = BitUtil.readIntLe(full, i * 4);
        }
    }
}
