// Stand-in for Filament's utils (com.google.android.filament.utils): not served by Maven Central,
// native on Android only. A plain stand-in: nothing is loaded or drawn.
package com.google.android.filament.utils;

import com.google.android.filament.Engine;
import com.google.android.filament.IndirectLight;

import java.nio.Buffer;

public final class KTXLoader {
    private KTXLoader() {
    }

    /** An indirect light with no reflections: no KTX decoder here. */
    public static IndirectLight createIndirectLight(Engine engine, Buffer buffer) {
        return new IndirectLight(null);
    }
}
