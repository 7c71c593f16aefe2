package app.drawable;

import layout.mydrawbles.GifInfoHandle;

import pl.droidsonroids.gif.e_2;
import pl.droidsonroids.gif.f_2;

/**
 * Returns null when the GIF handle cannot be opened; callers must check for it.
 */
public class GifDrawableFactory implements f_2 {
    @Override
    public e_2 c(String inputSource, boolean isFromAssets) {
        try {
            GifInfoHandle handle = new GifInfoHandle();
            handle.c(inputSource,isFromAssets);
            return handle;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
