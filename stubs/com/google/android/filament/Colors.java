// Stand-in for Filament (com.google.android.filament), the renderer: its artifacts are not served
// by Maven Central, and its native engine loads only on Android. A plain stand-in that lets the
// app's code run: objects keep what they are given; nothing is drawn.
package com.google.android.filament;

public final class Colors {
    public enum RgbType {
        SRGB,
        LINEAR
    }

    public enum RgbaType {
        SRGB,
        LINEAR,
        PREMULTIPLIED_SRGB,
        PREMULTIPLIED_LINEAR
    }

    public enum Conversion {
        ACCURATE,
        FAST
    }

    private Colors() {
    }

    /** sRGB to linear, per channel. */
    public static float[] toLinear(RgbType type, float r, float g, float b) {
        return toLinear(type, new float[]{r, g, b});
    }

    public static float[] toLinear(RgbType type, float[] rgb) {
        if (type == RgbType.LINEAR) return rgb;
        for (int i = 0; i < 3; i++) rgb[i] = srgbToLinear(rgb[i]);
        return rgb;
    }

    public static float[] toLinear(RgbaType type, float r, float g, float b, float a) {
        return toLinear(type, new float[]{r, g, b, a});
    }

    public static float[] toLinear(RgbaType type, float[] rgba) {
        if (type == RgbaType.SRGB || type == RgbaType.PREMULTIPLIED_SRGB) {
            for (int i = 0; i < 3; i++) rgba[i] = srgbToLinear(rgba[i]);
        }
        return rgba;
    }

    private static float srgbToLinear(float c) {
        return c <= 0.04045f ? c / 12.92f : (float) Math.pow((c + 0.055f) / 1.055f, 2.4f);
    }
}
