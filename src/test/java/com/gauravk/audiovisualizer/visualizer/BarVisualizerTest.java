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
        final short[] peaks = {1000, 2000, 500};
        int read;
        final CountDownLatch done = new CountDownLatch(1);

        @Override
        public void a() {
        }

        @Override
        public long b() {
            return Math.min(read, peaks.length) * 20L;
        }

        @Override
        public short[] c(int samplesPerTick) {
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
        visualizer.G = new DownloadListener() {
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
        assertEquals(2000, visualizer.F);
        assertEquals(6, visualizer.getDocumentWidth());
    }
}
