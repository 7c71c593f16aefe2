/*
 * A single no-argument callback that signals readiness.
 */
package app.listener;

public interface ReadyListener {
    void onReady();
}
