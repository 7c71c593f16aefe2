/*
 * Declares a single no-argument callback, onFinish, that returns nothing.
 */
package app.apprentice;

public interface FinishCallback {
    void onFinish();
}
