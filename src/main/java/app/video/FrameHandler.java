/*
 * Callback that receives a frame bitmap together with its position.
 */
package app.video;

import android.graphics.Bitmap;

public interface FrameHandler {

    void onFrame(Bitmap frame, long position);
}
