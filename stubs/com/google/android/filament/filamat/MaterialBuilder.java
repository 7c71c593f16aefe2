// Stand-in for Filament's material compiler (com.google.android.filament.filamat): not served by
// Maven Central, native on Android only. A plain stand-in: no material is compiled.
package com.google.android.filament.filamat;

public final class MaterialBuilder {
    private MaterialBuilder() {
    }

    /** No material compiler here: nothing is written, and the conversion reports failure. */
    public static boolean convertJsonText(String name, String outputPath, String materialJson) {
        return false;
    }
}
