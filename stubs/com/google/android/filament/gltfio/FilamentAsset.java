// Stand-in for Filament's gltfio (com.google.android.filament.gltfio), the glTF loader: not served
// by Maven Central, native on Android only. A plain stand-in: nothing is loaded or drawn.
package com.google.android.filament.gltfio;

import com.google.android.filament.Box;
import com.google.android.filament.Texture;

/** A glTF asset. The stand-in loader loads none, so none is ever handed out. */
public class FilamentAsset {
    private FilamentAsset() {
    }

    public int getRoot() {
        return 0;
    }

    public int[] getEntities() {
        return new int[0];
    }

    public int[] getRenderableEntities() {
        return new int[0];
    }

    public int[] getLightEntities() {
        return new int[0];
    }

    public Box getBoundingBox() {
        return new Box();
    }

    public String getName(int entity) {
        return null;
    }

    public Animator getAnimator() {
        return new Animator();
    }

    public Texture[] getBaseColorTextures() {
        return new Texture[0];
    }

    public int getMaterialSlotCount(int entityIndex) {
        return 0;
    }

    public String getMaterialSlotName(int entityIndex, int slotIndex) {
        throw new IndexOutOfBoundsException("no material slot " + slotIndex);
    }

    public boolean isMaterialSlotHighlightSupported(int entityIndex, int slotIndex) {
        throw new IndexOutOfBoundsException("no material slot " + slotIndex);
    }

    public float[] getWireframeByEntity(int entityIndex) {
        throw new IndexOutOfBoundsException("no entity " + entityIndex);
    }

    /** Frees the glTF source data once the resources are loaded; the stand-in keeps none. */
    public void releaseSourceData() {
    }
}
