/*
 * Updates the export progress bar and the remaining-time estimate on the main thread for one
 * encoded video frame.
 */
package layout.ae.ui;

public class EncodeProgressRunnable implements Runnable {

    public final FrameEncodeConsumer consumer;
    public final int frameTimeMs;

    public EncodeProgressRunnable(FrameEncodeConsumer consumer, int frameTimeMs) {
        this.consumer = consumer;
        this.frameTimeMs = frameTimeMs;
    }

    @Override
    public void run() {
        if (consumer.activity.progressReporter == null) {
            return;
        }

        // The 0.9 factor caps this stage at 90% of the bar; for example, frameTimeMs 5000 of
        // totalDurationMs 10000 gives 0.45.
        double progress = frameTimeMs * 0.9 / consumer.totalDurationMs;
        // Zero progress would make the division below infinite, so nothing is updated.
        if (progress <= 0) {
            return;
        }

        // estimate the remaining time from the time spent so far
        long remainMs = (long) (consumer.fpsCounter.getTotalTime() / progress) - consumer.fpsCounter.getTotalTime();
        consumer.activity.progressReporter.setRemainingMs(remainMs);
        consumer.activity.progressReporter.setProgress(progress);
    }
}
