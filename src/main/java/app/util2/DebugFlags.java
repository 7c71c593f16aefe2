package app.util2;

/**
 * Switches for extra diagnostic logging in the render code; both are off unless a debugging
 * session turns them on.
 */
public final class DebugFlags {
    /** Logs texture, pass and face rebuild steps. */
    public static volatile boolean enabled = false;
    /** Logs mesh and shadow-map rebuilds. */
    public static volatile boolean enableShadowMapDebugLog = false;

    private DebugFlags() {
    }
}
