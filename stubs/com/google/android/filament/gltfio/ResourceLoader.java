// Stand-in for Filament's gltfio (com.google.android.filament.gltfio), the glTF loader: not served
// by Maven Central, native on Android only. A plain stand-in: nothing is loaded or drawn.
package com.google.android.filament.gltfio;

import com.google.android.filament.Engine;

public class ResourceLoader {
    public ResourceLoader(Engine engine, boolean normalizeSkinningWeights, boolean recomputeBoundingBoxes,
                          boolean ignoreBindTransform) {
    }

    /** No resources can be decoded or uploaded here. */
    public boolean loadResourcesChecked(FilamentAsset asset) {
        return false;
    }

    public void evictResourceData() {
    }

    public void destroy() {
    }
}
