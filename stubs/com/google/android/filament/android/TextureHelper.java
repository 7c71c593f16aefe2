// Stand-in for Filament's Android helpers (com.google.android.filament.android): not served by
// Maven Central, native on Android only. A plain stand-in: nothing is uploaded.
package com.google.android.filament.android;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.android.filament.Engine;
import com.google.android.filament.Texture;

public final class TextureHelper {
    private TextureHelper() {
    }

    /** Nothing is uploaded; the callback runs on the handler as after an upload. */
    public static void setBitmap(Engine engine, Texture texture, int level, Bitmap bitmap, Object handler,
                                 Runnable callback) {
        if (callback == null) return;
        if (handler instanceof Handler) ((Handler) handler).post(callback);
        else if (handler instanceof java.util.concurrent.Executor) ((java.util.concurrent.Executor) handler).execute(callback);
        else callback.run();
    }

    public static void setBitmap(Engine engine, Texture texture, int level, Bitmap bitmap) {
    }
}
