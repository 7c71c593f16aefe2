/*
 * Stand-in for the host's link between a SurfaceTexture and the surfaces made over it. Under
 * Robolectric's native graphics a Surface made from a SurfaceTexture has no buffer queue, so a frame
 * queued to it (the Filament stand-in's swap chain) can't reach the texture. A Robolectric shadow,
 * named by `shadows=` in robolectric.properties: it keeps each SurfaceTexture under the name that a
 * surface made over it carries (the texture's own string), so the frame can be announced to it.
 */
package com.elrirel.shadows;

import android.graphics.SurfaceTexture;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SurfaceTexture.class)
public class ShadowSurfaceTextures {
    private static final Map<String, WeakReference<SurfaceTexture>> BY_NAME = new HashMap<>();

    @Implementation
    protected void nativeInit(boolean isDetached, int texName, boolean singleBufferMode,
                              WeakReference<SurfaceTexture> weakSelf) {
        SurfaceTexture texture = weakSelf.get();
        if (texture != null) {
            synchronized (BY_NAME) {
                BY_NAME.values().removeIf(ref -> ref.get() == null);
                BY_NAME.put(texture.toString(), weakSelf);
            }
        }
    }

    /** The SurfaceTexture that a surface of this name was made over, or null. */
    public static SurfaceTexture find(String surfaceName) {
        synchronized (BY_NAME) {
            WeakReference<SurfaceTexture> ref = BY_NAME.get(surfaceName);
            return ref != null ? ref.get() : null;
        }
    }
}
