/*
 * Wraps a byte array that never changes after construction. The factories copy caller arrays, or
 * take the fresh array from String.getBytes. toByteArray hands out a copy. Equality and hashing
 * compare contents byte by byte, so equal contents behave as equal keys.
 */
package app.bytes;

import java.io.UnsupportedEncodingException;

/** Immutable byte array
 *
 */
public final class ByteString {

    private final byte[] data;

    public static final ByteString EMPTY = new ByteString(new byte[0]);

    /**
     * Private so that only factories holding a freshly made array can wrap one, since the
     * reference is stored without copying.
     */
    private ByteString(byte[] data) {
        this.data = data;
    }

    public static ByteString of(final byte[] data) {
        return copyFrom(data, 0, data.length);
    }

    /** Copy bytes from a range.
     * I.e. the original array can be safely modified without affecting this ByteString
     */

    public static ByteString copyFrom(final byte[] bytes, int offset, int size) {
        // A negative size, or a range past bytes.length, throws here or in arraycopy before any
        // instance exists.
        final byte[] copy = new byte[size];
        System.arraycopy(bytes, offset, copy, 0, size);
        return new ByteString(copy);
    }

    public static ByteString fromUtf8(final String string) {
        try {
            return new ByteString(string.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 doesn't get supported?
            throw new RuntimeException("UTF-8 not supported?");
        }
    }

    public int size() {
        return data.length;
    }

    /** Return a safe copy of the underlying array */
    public byte[] toByteArray() {
        final int sz = data.length;
        final byte[] copy = new byte[sz];
        System.arraycopy(data, 0, copy, 0, sz);
        return copy;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this)
            return true;
        else if (!(o instanceof ByteString)) {
            return false;
        }
        final ByteString obj = (ByteString) o;
        if (data.length != obj.data.length)
            return false;
        final int sz = data.length;
        for (int i = 0; i < sz; ++i)
            if (data[i] != obj.data[i])
                return false;
        return true;
    }

    /**
     * Zero means not yet computed, which is why hashCode never stores 0; threads racing here only
     * recompute the same value.
     */
    private volatile int hash;

    @Override
    public int hashCode() {
        if (hash == 0) {

            final int sz = data.length;
            // Seeding with the length and folding by 31 gives, for bytes {1,2}: 2, then 2*31+1=63,
            // then 63*31+2=1955.
            int h = sz;
            for (int i = 0; i < sz; ++i)
                h = (h * 31) + data[i];

            // Maps a real result of 0 (e.g. EMPTY) to 1 so it is cached instead of recomputed on
            // every call.
            if (h == 0)
                h = 1;
            hash = h;
        }
        return hash;
    }

}
