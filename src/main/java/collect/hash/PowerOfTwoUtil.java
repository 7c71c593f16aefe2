package collect.hash;

/**
 * 求一个值的2的n次幂
 * 例如    2^n>=63  求最小的n
 * n=6
 *
 */
public final class PowerOfTwoUtil {

    /**
     * Smallest power of two >= cap, e.g. 63 -> 64, 16 -> 16.
     */
    public static int tableSizeFor(int cap) {
        int n = cap - 1;
        return 1 << (32 - Integer.numberOfLeadingZeros(n));
    }
}
