// Stand-in for Filament's utils (com.google.android.filament.utils): not served by Maven Central,
// native on Android only. A plain stand-in: nothing is loaded or drawn.
package com.google.android.filament.utils;

import com.google.android.filament.Engine;
import com.google.android.filament.Texture;

public class IBLPrefilterContext {
    public IBLPrefilterContext(Engine engine) {
    }

    public void destroy() {
    }

    public static class EquirectangularToCubemap {
        public EquirectangularToCubemap(IBLPrefilterContext context) {
        }

        /** No GPU to filter on: no cubemap. */
        public Texture run(Texture equirect) {
            return null;
        }

        public void destroy() {
        }
    }

    public static class SpecularFilter {
        public SpecularFilter(IBLPrefilterContext context) {
        }

        /** No GPU to filter on: no reflections. */
        public Texture run(Texture skybox) {
            return null;
        }

        public void destroy() {
        }
    }
}
