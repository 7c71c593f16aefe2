// Stand-in for Filament (com.google.android.filament), the renderer: its artifacts are not served
// by Maven Central, and its native engine loads only on Android. A plain stand-in that lets the
// app's code run: objects keep what they are given; nothing is drawn.
package com.google.android.filament;

public class SwapChain {
    public static final long CONFIG_DEFAULT = 0;
    public static final long CONFIG_TRANSPARENT = 1;
    public static final long CONFIG_READABLE = 2;

    private final Object surface;

    SwapChain(Object surface) {
        this.surface = surface;
    }

    public Object getNativeWindow() {
        return surface;
    }
}
