/*
 * Bit helpers on single ints: two masked bit-exchange steps that update their int[] arguments in
 * place through element 0, and little-endian conversion between four bytes and an int.
 */
package app.update;

class BitUtil {
    public BitUtil() {
    }

    // swaps the bits selected by mask with the bits (16 - shift) places to their left, inside one word
    public static void mixLeft(int[] value, int index, int shift, int mask) {
        int v = value[0];
        int s = 16 - shift;
        // With s = 16 - shift, each mask bit i trades places with bit i - s; for example, shift 8
        // with mask 0xFF00 and v 0x1234 gives t 0x2600 and a result of 0x3412.
        int t = mask & (v << s ^ v);
        value[0] = v ^ t ^ t >>> s;
    }

    // exchanges the masked bits of right with the bits of left shifted right by shift
    public static void mixRight(int[] left, int[] right, int index, int shift, int mask) {
        int l = left[0];
        int r = right[0];
        // Example: with shift 4 and mask 0x0F, left 0xA0 and right 0x05 become 0x50 and 0x0A.
        int t = mask & (l >>> shift ^ r);
        left[0] = l ^ t << shift;
        right[0] = r ^ t;
    }

    public static int readIntLe(byte[] data, int offset) {
        // Masking each byte with 255 stops sign extension; the bytes 01 02 03 04 read as
        // 0x04030201.
        return data[offset] & 255 | (data[offset + 1] & 255) << 8 | (data[offset + 2] & 255) << 16 | (data[offset + 3] & 255) << 24;
    }

    public static void writeIntLe(byte[] data, int offset, int value) {
        data[offset++] = (byte)(value & 255);
        data[offset++] = (byte)(value >>> 8 & 255);
        data[offset++] = (byte)(value >>> 16 & 255);
        data[offset++] = (byte)(value >>> 24 & 255);
    }
}
