// Stand-in for Filament's utils (com.google.android.filament.utils): not served by Maven Central,
// native on Android only. A plain stand-in: nothing is loaded or drawn.
package com.google.android.filament.utils;

import com.google.android.filament.Engine;
import com.google.android.filament.Texture;

import java.nio.Buffer;

public final class HDRLoader {
    private HDRLoader() {
    }

    /** No HDR decoder here: no texture. */
    public static Texture createTexture(Engine engine, Buffer buffer) {
        return null;
    }
}
