/*
 * Always returns a MyBitmapDrawable for the path. A failure in its c call is only logged, so the
 * caller may get an object whose source is unset.
 */
package app.drawable;

import android.util.Log;

import pl.droidsonroids.gif.FrameSource;
import pl.droidsonroids.gif.FrameSourceFactory;

public class BitmapDrawableFactory implements FrameSourceFactory {
    @Override
    public FrameSource c(String filepath, boolean isFromAssets) {
        FrameSource drawable = new MyBitmapDrawable();
        try {
            drawable.c(filepath, isFromAssets);
        } catch (Exception e) {
            Log.e("BitmapdrawableFactory", String.valueOf(e.getMessage()));
        }
        return drawable;
    }
}
