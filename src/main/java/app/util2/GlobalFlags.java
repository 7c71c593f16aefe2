/*
 * Holds one process-wide boolean, which stays false until some code sets it.
 */
package app.util2;

public class GlobalFlags {
    public static boolean enabled = false;
}
