/*
 * Builds and opens a WebpDrawable. Only an exception escaping c, such as an empty source, yields
 * null; other open failures still return an unopened drawable.
 */
package app.drawable;

import pl.droidsonroids.gif.FrameSource;
import pl.droidsonroids.gif.FrameSourceFactory;

public class WebpDrawableFactory implements FrameSourceFactory {
    @Override
    public FrameSource c(String inputSource, boolean isFromAssets) {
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
