package audio.effects;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.audio2.PcmSource;

/** Audio fade effect: 16-bit PCM gain ramps over the fade length (44.1 kHz stereo, 88.2 samples a ms). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FadeProcessorTest {

    private static short[] run(FadeProcessor fade, long totalMs, int samples) {
        fade.configure(totalMs, 44100, 2);
        short[] in = new short[samples];
        Arrays.fill(in, (short) 10000);
        byte[] bytes = PcmSource.shortsToBytes(in, 0, in.length);
        fade.process(bytes, 0, bytes.length);
        byte[] out = fade.takeOutput();
        return PcmSource.bytesToShorts(out, 0, out.length);
    }

    @Test
    public void fadeInRisesFromSilenceOverItsLengthThenKeepsTheLevel() {
        short[] out = run(new FadeProcessor(true, 10, "fade in"), 1000, 2000);
        assertEquals(0, out[0]);
        assertEquals(5000, out[441]);
        assertEquals(10000, out[882]);
        assertEquals(10000, out[1999]);
    }

    @Test
    public void fadeOutStartsItsLengthBeforeTheEnd() {
        short[] out = run(new FadeProcessor(false, 10, "fade out"), 20, 1764);
        assertEquals(10000, out[0]);
        assertEquals(10000, out[881]);
        assertEquals(5000, out[882 + 441]);
        assertEquals(11, out[1763]);
    }
}
