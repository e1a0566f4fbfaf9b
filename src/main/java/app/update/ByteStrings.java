/*
 * In-place byte array helpers that convert to and from upper-case hex text and transform one range
 * of an array. Each range runs from off to off + n - 1 and must lie inside the array, or an index
 * exception is thrown.
 */
package app.update;

public class ByteStrings {
    // n bytes from off as upper-case hex text, two digits a byte
    public static String toHexString(byte[] b, int off, int n) {
        StringBuilder text = new StringBuilder();
        for (int i = off; i < off + n; i++) {
            // Masking with 0xff turns a negative byte into 0..255, so -1 prints "FF" rather than a
            // sign-extended value.
            text.append(String.format("%02X", b[i] & 0xff));
        }
        return text.toString();
    }

    // hex text (two digits a byte) written into b from off
    public static void writeHex(String hexText, byte[] b, int off) {
        byte[] value = StringUtil.hexStringToBytes(hexText);
        // Copies the whole decoded value, so b must have room for hexText.length() / 2 bytes from
        // off.
        System.arraycopy(value, 0, b, off, value.length);
    }

    /** copyRange: keeps the n bytes at off in place and zeroes every other byte of b. */
    public static void copyRange(byte[] b, int off, int n) {
        // For b of length 6 with off 2 and n 2, the result is {0, 0, b[2], b[3], 0, 0}.
        byte[] range = new byte[b.length];
        System.arraycopy(b, off, range, off, n);
        System.arraycopy(range, 0, b, 0, b.length);
    }

    /** invert: flips every bit of the n bytes at off. */
    public static void invert(byte[] b, int off, int n) {
        for (int i = off; i < off + n; i++) {
            b[i] = (byte) ~b[i];
        }
    }

    /** addOffset: adds off to each of the n bytes at off (mod 256). */
    public static void addOffset(byte[] b, int off, int n) {
        for (int i = off; i < off + n; i++) {
            // The cast keeps the low 8 bits, so 0xFE plus off 3 becomes 0x01.
            b[i] = (byte) (b[i] + off);
        }
    }
}
