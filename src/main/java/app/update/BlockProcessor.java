/*
 * Encrypts or decrypts one 8-byte TEA block with the key words of a TeaKeySchedule, which it
 * shares rather than copies.
 */
package app.update;

/**
 * TEA on one 64-bit block: two little-endian 32-bit words, 32 cycles, delta 0x9E3779B9.
 */
public class BlockProcessor {
    private static final int DELTA = 0x9E3779B9;
    private final int[] k;

    public BlockProcessor(TeaKeySchedule keySchedule) {
        k = keySchedule.words;
    }

    // reads 8 bytes at inOff and writes the encrypted (or decrypted) block at outOff
    public void process(byte[] in, int inOff, byte[] out, int outOff, boolean encrypt) {
        // Both words are read before anything is written, so in and out may be the same array at
        // the same offset.
        int v0 = BitUtil.readIntLe(in, inOff);
        int v1 = BitUtil.readIntLe(in, inOff + 4);
        if (encrypt) {
            int sum = 0;
            for (int i = 0; i < 32; i++) {
                sum += DELTA;
                v0 += ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
                v1 += ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
            }
        } else {
            // DELTA * 32 wraps mod 2^32 to the sum reached after the 32 encryption rounds;
            // decryption then undoes the rounds in reverse, v1 before v0.
            int sum = DELTA * 32;
            for (int i = 0; i < 32; i++) {
                v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
                v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
                sum -= DELTA;
            }
        }
        BitUtil.writeIntLe(out, outOff, v0);
        BitUtil.writeIntLe(out, outOff + 4, v1);
    }
}
