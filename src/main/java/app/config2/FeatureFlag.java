/*
 * Holds one process-wide on/off switch, true until something changes it.
 */
package app.config2;

public class FeatureFlag {

    public static boolean enabled = true;

    public static boolean getEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        FeatureFlag.enabled = enabled;
    }
}
