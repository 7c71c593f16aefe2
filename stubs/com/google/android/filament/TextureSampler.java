// Stand-in for Filament (com.google.android.filament), the renderer: its artifacts are not served
// by Maven Central, and its native engine loads only on Android. A plain stand-in that lets the
// app's code run: objects keep what they are given; nothing is drawn.
package com.google.android.filament;

public class TextureSampler {
    public enum MinFilter {
        NEAREST, LINEAR, NEAREST_MIPMAP_NEAREST, LINEAR_MIPMAP_NEAREST, NEAREST_MIPMAP_LINEAR, LINEAR_MIPMAP_LINEAR
    }

    public enum MagFilter {
        NEAREST, LINEAR
    }

    public enum WrapMode {
        CLAMP_TO_EDGE, REPEAT, MIRRORED_REPEAT
    }

    private MinFilter minFilter = MinFilter.LINEAR_MIPMAP_LINEAR;
    private MagFilter magFilter = MagFilter.LINEAR;
    private WrapMode wrapModeS = WrapMode.CLAMP_TO_EDGE;
    private WrapMode wrapModeT = WrapMode.CLAMP_TO_EDGE;

    public TextureSampler() {
    }

    public TextureSampler(MagFilter mag) {
        this(mag, WrapMode.CLAMP_TO_EDGE);
    }

    public TextureSampler(MagFilter mag, WrapMode wrap) {
        this(mag == MagFilter.NEAREST ? MinFilter.NEAREST : MinFilter.LINEAR, mag, wrap);
    }

    public TextureSampler(MinFilter min, MagFilter mag, WrapMode wrap) {
        this(min, mag, wrap, wrap, wrap);
    }

    public TextureSampler(MinFilter min, MagFilter mag, WrapMode s, WrapMode t, WrapMode r) {
        minFilter = min;
        magFilter = mag;
        wrapModeS = s;
        wrapModeT = t;
    }

    public MinFilter getMinFilter() {
        return minFilter;
    }

    public void setMinFilter(MinFilter filter) {
        minFilter = filter;
    }

    public MagFilter getMagFilter() {
        return magFilter;
    }

    public void setMagFilter(MagFilter filter) {
        magFilter = filter;
    }

    public WrapMode getWrapModeS() {
        return wrapModeS;
    }

    public void setWrapModeS(WrapMode mode) {
        wrapModeS = mode;
    }

    public WrapMode getWrapModeT() {
        return wrapModeT;
    }

    public void setWrapModeT(WrapMode mode) {
        wrapModeT = mode;
    }
}
