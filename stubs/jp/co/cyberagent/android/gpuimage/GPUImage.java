// Stand-in for GPUImage for Android (jp.co.cyberagent.android.gpuimage), as the app's fork of it:
// the served 2.1.0 AAR lacks the fork's members and carries Android-only native code. GPUImage renders an image
// through a filter with OpenGL ES; there is no GL context on this host (GLES does nothing here), so
// the render step leaves the output as it was. The filter and the image are held as set. g is the
// fork's obfuscated name the caller uses (render into a bitmap).
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImage {
    private final Context context;
    private GPUImageFilter filter = new GPUImageFilter();
    private Bitmap image;

    public GPUImage(Context context) {
        this.context = context;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    /** Sets the image to filter. */
    public void setImage(Bitmap bitmap) {
        this.image = bitmap;
    }

    /** Renders the image through the filter into the output (no GL here: the output is left as it was). */
    public void g(Bitmap output) {
        render(image, output);
    }

    /** Renders the input through the filter into the output (no GL here: the output is left as it was). */
    public void applyFilter(Bitmap output, Bitmap input) {
        render(input, output);
    }

    private void render(Bitmap input, Bitmap output) {
        if (input == null || output == null) throw new IllegalArgumentException("no image to render");
        // a GL renderer would draw input through filter into output here
    }
}
