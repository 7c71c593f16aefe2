package audio;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import app.audio.effect.PcmTimeUtils;
import net.surina.soundtouch.SoundTouch;

/**
 * Changes the tempo or rate of an audio layer's PCM (16-bit stereo at the app's sample rate) and
 * writes the result to a file.
 */
public class TempoProcessor extends SoundTouch {
    public static final int CHANNELS = 2;

    public TempoProcessor(String outputPath) throws FileNotFoundException {
        super(CHANNELS, PcmTimeUtils.sampleRate, new BufferedOutputStream(new FileOutputStream(outputPath)));
    }
}
