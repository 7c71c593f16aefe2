// Stand-in for Filament (com.google.android.filament), the renderer: its artifacts are not served
// by Maven Central, and its native engine loads only on Android. A plain stand-in that lets the
// app's code run: objects keep what they are given; nothing is drawn.
package com.google.android.filament;

public class Fence {
    public static final long WAIT_FOR_EVER = -1;

    public enum Mode {
        FLUSH,
        DONT_FLUSH
    }

    public enum FenceStatus {
        CONDITION_SATISFIED,
        TIMEOUT_EXPIRED,
        ERROR
    }

    Fence() {
    }

    /** Nothing is queued on a GPU here, so every fence is already passed. */
    public FenceStatus wait(Mode mode, long timeoutNanoSeconds) {
        return FenceStatus.CONDITION_SATISFIED;
    }

    public static FenceStatus waitAndDestroy(Fence fence, Mode mode) {
        return FenceStatus.CONDITION_SATISFIED;
    }
}
