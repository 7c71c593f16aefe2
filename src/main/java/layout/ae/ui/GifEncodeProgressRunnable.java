/*
 * Main-thread progress update for GIF export, where progress is frameIndex over totalFrames; for
 * example, 30 of 120 gives 0.25.
 */
package layout.ae.ui;

public class GifEncodeProgressRunnable implements Runnable {

    public final GifEncodeConsumer consumer;
    public final int frameIndex;

    public GifEncodeProgressRunnable(GifEncodeConsumer consumer, int frameIndex) {
        this.consumer = consumer;
        this.frameIndex = frameIndex;
    }

    @Override
    public void run() {
        if (consumer.activity.progressReporter == null) {
            return;
        }

        double progress = frameIndex / consumer.totalFrames;
        // When progress is 0, the estimate is skipped, since it would divide by zero, but the bar
        // is still set below.
        if (progress > 0) {
            // estimate the remaining time from the time spent so far
            long remainMs = (long) (consumer.fpsCounter.getTotalTime() / progress) - consumer.fpsCounter.getTotalTime();
            // For example, 3000 ms spent at progress 0.25 gives 12000 − 3000 = 9000 ms remaining.
            consumer.activity.progressReporter.setRemainingMs(remainMs);
        }

        consumer.activity.progressReporter.setProgress(progress);
    }
}
