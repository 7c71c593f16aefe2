package app.drawable;

import pl.droidsonroids.gif.e_2;
import pl.droidsonroids.gif.f_2;

/**
 * Returns null instead of a half-open drawable when setup throws.
 */
public class WebpDrawableFactory implements f_2 {
    @Override
    public e_2 c(String inputSource, boolean isFromAssets) {
        WebpDrawable drawable = null;
        try {
            drawable = new WebpDrawable();
            drawable.c(inputSource, isFromAssets);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return drawable;
    }
}
