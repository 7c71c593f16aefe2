package drawables;

import pl.droidsonroids.gif.e_2;
import pl.droidsonroids.gif.f_2;

/**
 * Opens the "images" kind: an image sequence saved as serialized data. Returns null instead of a
 * half-open drawable when the file can't be read.
 */
public class ImagesDrawableFactory implements f_2 {
    @Override
    public e_2 c(String inputSource, boolean isFromAssets) {
        ImageSequenceDrawable drawable = new ImageSequenceDrawable();
        try {
            drawable.c(inputSource, isFromAssets);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return drawable;
    }
}
