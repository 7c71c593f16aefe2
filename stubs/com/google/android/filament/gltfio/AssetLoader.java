// Stand-in for Filament's gltfio (com.google.android.filament.gltfio), the glTF loader: not served
// by Maven Central, native on Android only. A plain stand-in: nothing is loaded or drawn.
package com.google.android.filament.gltfio;

import com.google.android.filament.Engine;
import com.google.android.filament.EntityManager;

import java.nio.Buffer;

public class AssetLoader {
    public AssetLoader(Engine engine, MaterialProvider provider, EntityManager entities) {
    }

    /** No glTF decoder here: no asset is created. */
    public FilamentAsset createAssetFromBinary(Buffer buffer, int materialVariant) {
        return null;
    }

    /** No glTF decoder here: no asset is created. */
    public FilamentAsset createAsset(Buffer buffer) {
        return null;
    }

    public void destroyAsset(FilamentAsset asset) {
    }

    public void destroy() {
    }
}
