/*
 * Reads unsigned big-endian integers out of byte arrays, gives the current Unix time in seconds,
 * and narrows 16-bit values to signed shorts. Each multi-byte reader masks every byte through
 * getUint8 or getUlong8 and adds the shifted parts.
 */
package mobi.garleto.moff.lib.common;

public class Utils {
    private final static String TAG = Utils.class.getSimpleName();

    /**
     * Milliseconds are divided down to whole seconds and then cast to int.
     */
    public final static int getUnixTime() { return (int)(System.currentTimeMillis() / 1000L); }

    /**
     * The byte at offset is the high byte, so {0x01, 0x02} gives 258; offset + 1 must be inside
     * the array.
     */
    public final static int getUint16(byte[] bytes, int offset) {
        return getUint8(bytes[offset], 8) + getUint8(bytes[offset + 1], 0);
    }

    /**
     * The sum is an int, so a first byte of 0x80 or more gives a negative result.
     */
    public final static int getUint32(byte[] bytes, int offset) {
        return getUint8(bytes[offset], 24) + getUint8(bytes[offset + 1], 16) +
                getUint8(bytes[offset + 2], 8) + getUint8(bytes[offset + 3], 0);
    }

    /**
     * Building the same sum in long keeps every result in 0 to 4294967295.
     */
    public final static long getUlong32(byte[] bytes, int offset) {
        return getUlong8(bytes[offset], 24) + getUlong8(bytes[offset + 1], 16) +
                getUlong8(bytes[offset + 2], 8) + getUlong8(bytes[offset + 3], 0);
    }

    public final static long getUlong64(byte[] bytes, int offset) {
        return getUlong8(bytes[offset], 56) + getUlong8(bytes[offset + 1], 48) +
                getUlong8(bytes[offset + 2], 40) + getUlong8(bytes[offset + 3], 32) +
                getUlong8(bytes[offset + 4], 24) + getUlong8(bytes[offset + 5], 16) +
                getUlong8(bytes[offset + 6], 8) +  getUlong8(bytes[offset + 7], 0);
    }


    /**
     * Masking with 0xFF stops sign extension, so byte -1 becomes 255 before the shift.
     */
    public final static int getUint8(byte b, int shift) {
        return (b & 0xFF) << shift;
    }

    public final static long getUlong8(byte b, int shift) {
        return ((long) b & 0xFF) << shift;
    }

    /**
     * Only the low 16 bits are kept: 65535 becomes -1, and 258 stays 258.
     */
    public static short getSshort16(int uint16) {
        return (short) uint16;
    }


    public static void print(String tag, byte[] array) {
        String msg = tag + " ";
        for (byte b : array) {
            msg += (int)b + ",";
        }
    }
}
