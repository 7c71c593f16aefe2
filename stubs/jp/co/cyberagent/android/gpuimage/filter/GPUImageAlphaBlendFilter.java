// Stand-in for GPUImage for Android's GPUImageAlphaBlendFilter (jp.co.cyberagent.android.gpuimage),
// as the app's fork of it: the served 2.1.0 AAR lacks the fork's members and carries Android-only
// native code. A two-input blend filter; it renders nowhere here.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageAlphaBlendFilter extends GPUImageTwoInputFilter {
    /** Strength of the second image, as the library's mix blend keeps it (0.5 by default). */
    private float mix = 0.5f;

    public GPUImageAlphaBlendFilter() {
        super(NO_FILTER_FRAGMENT_SHADER);
    }

    public void setMix(float mix) {
        this.mix = mix;
    }
}
