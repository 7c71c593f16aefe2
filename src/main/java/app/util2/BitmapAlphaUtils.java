/*
 * Passes a mutable bitmap and an alpha threshold to a native routine, after the argument check
 * rejects null or immutable bitmaps with an exception.
 */
package app.util2;

import android.graphics.Bitmap;

import com.facebook.common.internal.Preconditions;
import com.elrirel.natives.NativeMethods;

public class BitmapAlphaUtils {

    /**
     * 移除bitmap中一些像素的alpha，这些像素 的alpha > 阈值alpha
     *
     * @param alpha 阈值alpha
     * @param bt    目标bitmap，必须可修改
     */
    public static void removePixelAlphaAbove(Bitmap bt, final int alpha) {
        Preconditions.checkArgument(bt != null && bt.isMutable(), "bitmap is not null and must be mutable");
        NativeMethods.nativeRemovePixelAlphaLargerThan(bt, alpha);
    }
}
