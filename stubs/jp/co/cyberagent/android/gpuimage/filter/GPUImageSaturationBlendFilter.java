// Stand-in for GPUImage for Android's GPUImageSaturationBlendFilter (jp.co.cyberagent.android.gpuimage),
// as the app's fork of it: the served 2.1.0 AAR lacks the fork's members and carries Android-only
// native code. A two-input blend filter; it renders nowhere here.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageSaturationBlendFilter extends GPUImageTwoInputFilter {
    public GPUImageSaturationBlendFilter() {
        super(NO_FILTER_FRAGMENT_SHADER);
    }
}
