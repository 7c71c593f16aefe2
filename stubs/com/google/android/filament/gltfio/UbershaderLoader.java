// Stand-in for Filament's gltfio (com.google.android.filament.gltfio), the glTF loader: not served
// by Maven Central, native on Android only. A plain stand-in: nothing is loaded or drawn.
package com.google.android.filament.gltfio;

import com.google.android.filament.Engine;

public class UbershaderLoader implements MaterialProvider {
    public UbershaderLoader(Engine engine) {
    }

    @Override
    public void destroyMaterials() {
    }

    @Override
    public void destroy() {
    }
}
