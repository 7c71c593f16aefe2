// Stand-in for Filament (com.google.android.filament), the renderer: its artifacts are not served
// by Maven Central, and its native engine loads only on Android. A plain stand-in that lets the
// app's code run: objects keep what they are given; nothing is drawn.
package com.google.android.filament;

public class Renderer {
    public static class ClearOptions {
        public float[] clearColor = {0f, 0f, 0f, 0f};
        public boolean clear;
        public boolean discard = true;
    }

    private ClearOptions clearOptions = new ClearOptions();

    Renderer() {
    }

    public ClearOptions getClearOptions() {
        return clearOptions;
    }

    public void setClearOptions(ClearOptions options) {
        this.clearOptions = options;
    }

    /** No GPU frame can begin here: the caller skips the frame. */
    public boolean beginFrame(SwapChain swapChain, long frameTimeNanos) {
        return false;
    }

    public void endFrame() {
    }

    public void render(View view) {
    }

    public void renderStandaloneView(View view) {
    }
}
