/*
 * Fills bitmaps with random pixel bytes, keeping each color byte no larger than its alpha byte,
 * then checks that the native flipped copy matches a Canvas vertical flip byte for byte and leaves
 * its source unchanged. main builds each case and passes both the bitmap and an immutable copy to
 * verifyFlippedCopy, which compares pixel snapshots taken by getPixelBytes.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

import jp.co.cyberagent.android.gpuimage.GPUImageNativeLibrary;

public final class BitmapCopyTest {
    /**
     * Checks with a fixed seed that the native flipped copy is byte-identical
     * to a Canvas flip, across sizes, alpha flags and densities, for both the
     * original bitmap and an immutable copy of it.
     */
    public static void main(String[] args) {
        // An optional first argument is a native library path, loaded before any JNI call is made.
        if (args.length > 0) System.load(args[0]);
        // A fixed seed makes the pixel data repeat on every run, so a failing case can be
        // reproduced.
        Random random = new Random(937264L);
        int checked = 0;
        int[] widths = {1, 2, 7, 64, 511};
        for (int width : widths) {
            int[] heights = {1, 2, 3, 17, 128};
            for (int height : heights) {
                boolean[] opaqueCases = {false, true};
                for (boolean opaque : opaqueCases) {
                    int[] densities = {120, 160, 480};
                    for (int density : densities) {
                        Bitmap source = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        byte[] bytes = new byte[source.getByteCount()];
                        for (int y = 0; y < height; y++) {
                            for (int x = 0; x < width; x++) {
                                // The row stride comes from getRowBytes, with 4 bytes per
                                // ARGB_8888 pixel; if the stride is 28 (width 7), pixel (2, 1)
                                // starts at 28 + 8 = 36.
                                int offset = y * source.getRowBytes() + x * 4;
                                int alpha = opaque ? 255 : random.nextInt(256);
                                // nextInt(alpha + 1) keeps each color byte in 0..alpha, so an
                                // alpha of 0 forces all three color bytes to 0.
                                bytes[offset] = (byte) random.nextInt(alpha + 1);
                                bytes[offset + 1] = (byte) random.nextInt(alpha + 1);
                                bytes[offset + 2] = (byte) random.nextInt(alpha + 1);
                                bytes[offset + 3] = (byte) alpha;
                            }
                        }
                        source.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
                        // Opaque cases clear the alpha flag, so the native copy is tested with
                        // both flag values.
                        source.setHasAlpha(!opaque);
                        source.setDensity(density);
                        verifyFlippedCopy(source);
                        Bitmap immutableCopy = source.copy(Bitmap.Config.ARGB_8888, false);
                        verifyFlippedCopy(immutableCopy);
                        // Each pass checks two bitmaps, giving 5 * 5 * 2 * 3 * 2 = 300 cases in
                        // all.
                        checked += 2;
                        source.recycle();
                        immutableCopy.recycle();
                    }
                }
            }
        }
        System.out.println("BitmapUploadCopyDeviceTest: "
                + checked + " Canvas/JNI byte-identical cases passed");
    }

    public static byte[] getPixelBytes(Bitmap bitmap) {
        // The buffer is sized to the full byte count, so copyPixelsToBuffer fits every row and
        // array() returns the whole pixel dump.
        ByteBuffer bytes = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(bytes);
        return bytes.array();
    }

    public static void verifyFlippedCopy(Bitmap source) {
        // The snapshot is taken before either copy runs, so any write to the source is caught
        // below.
        byte[] before = getPixelBytes(source);
        Bitmap expectedBitmap = Bitmap.createBitmap(
                source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        // The native destination starts filled with a non-zero color.
        Bitmap actualBitmap = Bitmap.createBitmap(
                source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        // With this fill, any pixel the native copy leaves unwritten differs from the Canvas
        // result.
        actualBitmap.eraseColor(0x88997733);
        Matrix flip = new Matrix();
        // Scaling y by -1 about the center maps pixel row y to row height - 1 - y; with height 3,
        // row 0 lands on row 2 and row 1 stays put.
        flip.preScale(1f, -1f, source.getWidth() / 2f, source.getHeight() / 2f);
        Paint paint = new Paint();
        // Draw point-sampled, without filtering, antialiasing or dithering.
        paint.setFilterBitmap(false);
        paint.setAntiAlias(false);
        paint.setDither(false);
        new Canvas(expectedBitmap).drawBitmap(source, flip, paint);

        boolean copied = GPUImageNativeLibrary.copyBitmapFlipped(source, actualBitmap);
        if (!copied) throw new AssertionError("JNI refused valid bitmap");
        if (!Arrays.equals(before, getPixelBytes(source)))
            throw new AssertionError("Source modified");
        // On a match both result bitmaps are recycled; otherwise control falls through to the
        // error.
        if (Arrays.equals(getPixelBytes(expectedBitmap), getPixelBytes(actualBitmap))) {
            expectedBitmap.recycle();
            actualBitmap.recycle();
            return;
        }
        // Math.min stops Arrays.copyOf from padding with zeros, so a 1x1 bitmap prints only its 4
        // real bytes.
        throw new AssertionError("Canvas mismatch: " + source.getWidth() + "x"
                + source.getHeight() + " density=" + source.getDensity()
                + " alpha=" + source.hasAlpha() + " mutable=" + source.isMutable()
                + " source=" + Arrays.toString(Arrays.copyOf(
                before, Math.min(16, before.length)))
                + " expected=" + Arrays.toString(Arrays.copyOf(
                getPixelBytes(expectedBitmap), Math.min(16, expectedBitmap.getByteCount())))
                + " actual=" + Arrays.toString(Arrays.copyOf(
                getPixelBytes(actualBitmap), Math.min(16, actualBitmap.getByteCount()))));
    }
}
