// Stand-in for GPUImage for Android (jp.co.cyberagent.android.gpuimage), as the app's fork of it:
// the served 2.1.0 AAR lacks the fork's members and carries Android-only native code. A filter with a second
// input image, given by setBitmap.
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.Bitmap;

public class GPUImageTwoInputFilter extends GPUImageFilter {
    private Bitmap bitmap;

    public GPUImageTwoInputFilter(String fragmentShader) {
        super(NO_FILTER_VERTEX_SHADER, fragmentShader);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
