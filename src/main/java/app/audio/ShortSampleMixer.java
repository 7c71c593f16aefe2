package app.audio;

/**
 * 16位的采样混音
 *
 */
public class ShortSampleMixer {

    /**
     * Mixes two signed 16-bit samples without clipping by mapping both to 0..65535 and blending.
     * Example: 0 and 0 become 32768 each, giving (65536*2 - 32768 - 65536) = 32768, back to 0.
     */
    public static short mixSample(short s1, short s2) {
        // 2^16=65536
        // 每个数+32768变成0~65535，这样就方便后续的乘法计算
        int s11 = s1 + 32768;
        int s12 = s2 + 32768;


        int n = 0;
        if (s11 >= 32768 && s12 >= 32768)
        {
            // Both numbers are at or above center

            // Compute their product, x*y
            // Scale product to 0 to 65536 with round towards 0
            n = (int) ((long) s11 * s12 / 32768);
            // Compute sum, x+y, and combine it with the scaled product
            int n2 = (s11 + s12) * 2 - n - 65536;

            n = n2;
        }
        else
        {
            // At least one is below center
            // Scale product to (0,65536) with round towards 0
            n = s11*s12 /32768;
        }

        // 65536超出16位范围，截为65535
        if (n == 65536) {
            // Two maximum inputs reach 65536, one past the unsigned 16-bit limit, so it is pinned
            // to 65535.
            n = 65536 - 1;
        }
        // 移回有符号范围
        n -= 32768;

        return (short)n;
    }

    /**
     * 将src缓冲混合到目标缓冲out里
     */
    public static void mixBuffers(short[] src, int offInSrc, int len, short[] out, int offInOut) {
        // Stops at whichever ends first, the source range or the output array, so short buffers
        // are mixed only over their overlap.
        int maxLen = Math.min(offInSrc + len, src.length);
        int outLen = out.length;
        for (int i = offInSrc, j = offInOut; i < maxLen && j < outLen; i++, j++) {
            // The existing output sample is mixed in place with the source sample.
            out[j] = mixSample(out[j], src[i]);
        }
    }


}
