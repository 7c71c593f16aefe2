/*
 * Receives progress as a current count, a total and a percentage.
 */
package app.listener;

public interface ProgressListener {
    void onProgress(int current, int total, float percent);
}
