/*
 * Encrypts or decrypts a byte range block by block into an output array, using a BlockProcessor
 * built from a TeaKeySchedule over the key. Returns the number of bytes written, or -1.
 */
package app.update;

public class TeaCipher {
    public TeaCipher() {
    }

    // mode 'e' encrypts, rounding up to whole 8-byte blocks; mode 'd' decrypts whole blocks only
    public static int crypt(byte[] in, int inOffset, int inLength, byte[] out, int outOffset, byte[] key, char cryptMode) {
        int i = 0;
        TeaKeySchedule keySchedule = new TeaKeySchedule(key, false);
        BlockProcessor processor = new BlockProcessor(keySchedule);
        switch(cryptMode) {
            case 'e':
                // Ten input bytes round up to 2 blocks, so 16 bytes are processed and 16 is
                // returned; 0 bytes returns 0. Blocks start every 8 bytes (i << 3) in both arrays.
                int blockCount = (inLength + 7) / 8;
                int outLength = blockCount * 8;

                for(i = 0; i < blockCount; ++i) {
                    processor.process(in, inOffset + (i << 3), out, outOffset + (i << 3), true);
                }

                return outLength;
            case 'd':
                // A length such as 12 returns -1 before any block is processed, and an unknown
                // mode likewise returns -1 without touching out.
                if(inLength % 8 != 0) {
                    return -1;
                }

                blockCount = inLength / 8;
                for(i = 0; i < blockCount; ++i) {
                    processor.process(in, inOffset + (i << 3), out, outOffset + (i << 3), false);
                }

                return blockCount * 8;
            default:
                return -1;
        }
    }
}
