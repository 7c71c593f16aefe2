/*
 * A process-wide mutable flag that stays false until some caller sets the public field.
 */
package app.state;

public class FeatureFlags {
    public static boolean enabled = false;

    public static boolean isEnabled() {
        return enabled;
    }
}
