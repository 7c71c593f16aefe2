// Stand-in for Filament (com.google.android.filament), the renderer: its artifacts are not served
// by Maven Central, and its native engine loads only on Android. A plain stand-in that lets the
// app's code run: objects keep what they are given; nothing is drawn, and each frame presents an
// empty picture to its swap chain's surface, as the engine's frame would.
package com.google.android.filament;

public class Renderer {
    public static class ClearOptions {
        public float[] clearColor = {0f, 0f, 0f, 0f};
        public boolean clear;
        public boolean discard = true;
    }

    private ClearOptions clearOptions = new ClearOptions();
    private SwapChain frame;

    Renderer() {
    }

    public ClearOptions getClearOptions() {
        return clearOptions;
    }

    public void setClearOptions(ClearOptions options) {
        this.clearOptions = options;
    }

    /** A frame always begins: there is no GPU to fall behind. */
    public boolean beginFrame(SwapChain swapChain, long frameTimeNanos) {
        frame = swapChain;
        return true;
    }

    /** Ends the frame begun last by presenting it to its swap chain's surface. */
    public void endFrame() {
        SwapChain chain = frame;
        frame = null;
        if (chain != null) {
            chain.present();
        }
    }

    public void render(View view) {
    }

    public void renderStandaloneView(View view) {
    }
}
