// Stand-in for GPUImage for Android (jp.co.cyberagent.android.gpuimage), as the app's fork of it:
// the served 2.1.0 AAR lacks the fork's members and carries Android-only native code. The fork's query of the
// device's GL depth precision, under the obfuscated name the caller uses: with no GL surface here,
// no depth bits are known and t gives 0.
package jp.co.cyberagent.android.gpuimage;

public final class d_2 {
    private d_2() {
    }

    /** Depth-buffer bits of the device's GL configuration; 0 when unknown. */
    public static int t() {
        return 0;
    }
}
