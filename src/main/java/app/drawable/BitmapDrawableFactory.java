package app.drawable;

import android.util.Log;

import pl.droidsonroids.gif.e_2;
import pl.droidsonroids.gif.f_2;

/**
 * Builds a bitmap drawable even when setting the source fails, so callers never get null from this
 * factory.
 */
public class BitmapDrawableFactory implements f_2 {
    @Override
    public e_2 c(String filepath, boolean isFromAssets) {
        e_2 drawable = new MyBitmapDrawable();
        try {
            drawable.c(filepath, isFromAssets);
        } catch (Exception e) {
            // Only the message is logged; the drawable is still returned with its source possibly
            // unset.
            Log.e("BitmapdrawableFactory", String.valueOf(e.getMessage()));
        }
        return drawable;
    }
}
