package app.util2;

/**
 * Byte buffer helpers for raw sample data.
 */
public class ByteUtils {
    /**
     * Reverses the order of the unit-sized blocks of data in place (a unit of 4 bytes is one
     * 16-bit stereo sample frame), so the data plays backwards. Bytes after the last whole block
     * stay where they are.
     */
    public static void mutateBytes(byte[] data, int unit) {
        if (data == null || unit <= 0) {
            return;
        }
        int blocks = data.length / unit;
        byte[] tmp = new byte[unit];
        for (int i = 0, j = blocks - 1; i < j; i++, j--) {
            System.arraycopy(data, i * unit, tmp, 0, unit);
            System.arraycopy(data, j * unit, data, i * unit, unit);
            System.arraycopy(tmp, 0, data, j * unit, unit);
        }
    }
}
