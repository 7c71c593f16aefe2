package drawables;

import pl.droidsonroids.gif.FrameSource;
import pl.droidsonroids.gif.FrameSourceFactory;

/**
 * Opens the "images" kind: an image sequence saved as serialized data. Returns null instead of a
 * half-open drawable when the file can't be read.
 */
public class ImagesDrawableFactory implements FrameSourceFactory {
    @Override
    public FrameSource c(String inputSource, boolean isFromAssets) {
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
