// Stand-in for GPUImage for Android (jp.co.cyberagent.android.gpuimage), as the app's fork of it:
// the served 2.1.0 AAR lacks the fork's members and carries Android-only native code. The fork's native
// bitmap copy, done in Java.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public final class GPUImageNativeLibrary {
    private GPUImageNativeLibrary() {
    }

    /**
     * Copies the source's pixels into the target upside down (row y to row height-1-y). Refuses,
     * returning false, unless both are ARGB_8888 of the same size and the target is mutable.
     */
    public static boolean copyBitmapFlipped(Bitmap source, Bitmap target) {
        if (source.getConfig() != Bitmap.Config.ARGB_8888 || target.getConfig() != Bitmap.Config.ARGB_8888
                || source.getWidth() != target.getWidth() || source.getHeight() != target.getHeight()
                || !target.isMutable() || source.isRecycled() || target.isRecycled()) {
            return false;
        }
        int rowBytes = source.getRowBytes();
        int height = source.getHeight();
        ByteBuffer in = ByteBuffer.allocate(rowBytes * height);
        source.copyPixelsToBuffer(in);
        ByteBuffer out = ByteBuffer.allocate(rowBytes * height);
        byte[] src = in.array();
        byte[] dst = out.array();
        for (int y = 0; y < height; y++) {
            System.arraycopy(src, y * rowBytes, dst, (height - 1 - y) * rowBytes, rowBytes);
        }
        target.copyPixelsFromBuffer(out);
        return true;
    }
}
