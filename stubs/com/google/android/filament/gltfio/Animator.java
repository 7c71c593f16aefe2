// Stand-in for Filament's gltfio (com.google.android.filament.gltfio), the glTF loader: not served
// by Maven Central, native on Android only. A plain stand-in: nothing is loaded or drawn.
package com.google.android.filament.gltfio;

public class Animator {
    Animator() {
    }

    /** A stand-in asset holds no animations. */
    public int getAnimationCount() {
        return 0;
    }

    public float getAnimationDuration(int animationIndex) {
        throw new IndexOutOfBoundsException("no animation " + animationIndex);
    }

    public void applyAnimation(int animationIndex, float time) {
        throw new IndexOutOfBoundsException("no animation " + animationIndex);
    }

    public void updateBoneMatrices() {
    }
}
