package com.gauravk.audiovisualizer.visualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gauravk.audiovisualizer.base.BaseVisualizer;
import com.sellelix.videoae.MainScreen;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import download.DownloadListener;

/** The audio effects panel reads the layer's audio into a waveform scaled to its loudest tick. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BarVisualizerTest {

    /** Three ticks with the given peaks, then silence that no longer moves. */
    private static final class ThreeTicks implements BaseVisualizer.a_2 {
        final short[] peaks;
        int read;
        final CountDownLatch done = new CountDownLatch(1);

        ThreeTicks() {
            this((short) 1000, (short) 2000, (short) 500);
        }

        ThreeTicks(short... peaks) {
            this.peaks = peaks;
        }

        @Override
        public void stop() {
        }

        @Override
        public long getPositionMs() {
            return Math.min(read, peaks.length) * 20L;
        }

        @Override
        public short[] readSamples(int samplesPerTick) {
            short[] out = new short[samplesPerTick];
            if (read < peaks.length) out[7] = peaks[read];
            else done.countDown();
            read++;
            return out;
        }

        @Override
        public void reset() {
        }

        @Override
        public void start() {
        }
    }

    @Test
    public void readsTheSourceAndScalesToItsLoudestTick() throws Exception {
        BarVisualizer visualizer = new BarVisualizer(RuntimeEnvironment.getApplication());
        final boolean[] finished = {false};
        visualizer.readListener = new DownloadListener() {
            @Override public void onBegin() { }
            @Override public void onProgress(long current, long total) { }
            @Override public void onFinish() { finished[0] = true; }
            @Override public void onError(String error) { }
        };
        visualizer.setTimeDensityPerPixel(10f);
        ThreeTicks source = new ThreeTicks();
        visualizer.setRawAudioStream(source);
        MainScreen.until(() -> finished[0]);
        assertTrue(source.done.await(5, TimeUnit.SECONDS));

        assertTrue(finished[0]);
        assertEquals(2000, visualizer.maxSampleAbsValue);
        assertEquals(6, visualizer.getDocumentWidth());
    }

    @Test
    public void aSecondSourceIsScaledToItsOwnLoudestTick() throws Exception {
        BarVisualizer visualizer = new BarVisualizer(RuntimeEnvironment.getApplication());
        final int[] finished = {0};
        visualizer.readListener = new DownloadListener() {
            @Override public void onBegin() { }
            @Override public void onProgress(long current, long total) { }
            @Override public void onFinish() { finished[0]++; }
            @Override public void onError(String error) { }
        };
        visualizer.setRawAudioStream(new ThreeTicks());
        MainScreen.until(() -> finished[0] == 1);
        assertEquals(2000, visualizer.maxSampleAbsValue);

        // Another clip's audio, quieter than the first.
        visualizer.setRawAudioStream(new ThreeTicks((short) 100, (short) 400, (short) 200));
        MainScreen.until(() -> finished[0] == 2);
        assertEquals(400, visualizer.maxSampleAbsValue);
    }
}
