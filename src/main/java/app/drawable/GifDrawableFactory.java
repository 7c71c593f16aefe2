/*
 * Opens a GifInfoHandle on the source. If construction or its c call throws, the stack trace is
 * printed and null is returned instead of the handle.
 */
package app.drawable;

import layout.mydrawbles.GifInfoHandle;

import pl.droidsonroids.gif.FrameSource;
import pl.droidsonroids.gif.FrameSourceFactory;

public class GifDrawableFactory implements FrameSourceFactory {
    @Override
    public FrameSource c(String inputSource, boolean isFromAssets) {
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
