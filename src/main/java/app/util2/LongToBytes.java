package app.util2;

public class LongToBytes {

    /**
     * Little-endian order. For example, 0x0102 gives b[0]=0x02, b[1]=0x01, and 0 in every other
     * byte. A null argument throws NPE on unboxing.
     */
    public static byte[] toBytes(Long n) {
        long j = n;
        byte[] b = new byte[8];
        b[0] = (byte) j;
        b[1] = (byte) (j >>> 8);
        b[2] = (byte) (j >>> 16);
        b[3] = (byte) (j >>> 24);
        b[4] = (byte) (j >>> 32);
        b[5] = (byte) (j >>> 40);
        b[6] = (byte) (j >>> 48);
        b[7] = (byte) (j >>> 56);
        return b;
    }
}
