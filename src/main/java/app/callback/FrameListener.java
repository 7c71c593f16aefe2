/*
 * Receives a color-int pixel for each frame index, then a completion call with the total rendered.
 */
package app.callback;

import androidx.annotation.ColorInt;

public interface FrameListener {
    void onFrame(int frameIndex, @ColorInt int pixel);
    void onDone(int totalRendered);
}
