// Stand-in for Filament (com.google.android.filament), the renderer: its artifacts are not served
// by Maven Central, and its native engine loads only on Android. A plain stand-in that lets the
// app's code run: objects keep what they are given; a frame presents an empty picture to the surface.
package com.google.android.filament;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.elrirel.shadows.ShadowSurfaceTextures;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SwapChain {
    public static final long CONFIG_DEFAULT = 0;
    public static final long CONFIG_TRANSPARENT = 1;
    public static final long CONFIG_READABLE = 2;

    private final Object surface;

    SwapChain(Object surface) {
        this.surface = surface;
    }

    public Object getNativeWindow() {
        return surface;
    }

    /**
     * Queues a picture to the surface, so that the consumer of a SurfaceTexture's surface hears of
     * a new frame. Where the host gives the surface no buffer queue (a SurfaceTexture's surface
     * under native graphics), the frame is announced to its SurfaceTexture directly.
     */
    void present() {
        if (!(surface instanceof Surface)) {
            return;
        }
        Surface target = (Surface) surface;
        if (target.isValid()) {
            Canvas canvas = target.lockCanvas(null);
            target.unlockCanvasAndPost(canvas);
            return;
        }
        try {
            Field name = Surface.class.getDeclaredField("mName");
            name.setAccessible(true);
            SurfaceTexture texture = ShadowSurfaceTextures.find((String) name.get(target));
            if (texture == null) {
                return;
            }
            Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", java.lang.ref.WeakReference.class);
            post.setAccessible(true);
            post.invoke(null, new java.lang.ref.WeakReference<>(texture));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no frame can be presented", e);
        }
    }
}
