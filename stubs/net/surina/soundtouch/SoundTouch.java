// Stand-in for the SoundTouch audio processor (net.surina.soundtouch): a JNI wrapper around a
// native library, which is not served and can't load here. The same job in Java: interleaved
// 16-bit PCM goes in through b, comes out changed in tempo (d: duration only, by
// waveform-similarity overlap-add) and in rate (c: duration and pitch together, by resampling),
// and is written as 16-bit little-endian PCM to the output; a flushes the tail and closes it.
// a/b/c/d are the obfuscated names the caller uses.
package net.surina.soundtouch;

import java.io.IOException;
import java.io.OutputStream;

public class SoundTouch {
    private static final int FRAME = 1024;          // overlap-add window, in frames
    private static final int HOP = FRAME / 2;       // output hop, in frames
    private static final int SEARCH = 256;          // alignment search range, in frames

    private final int channels;
    private final OutputStream output;
    private float tempo = 1f;
    private float rate = 1f;

    // tempo stage: buffered input frames, interleaved
    private float[] in = new float[0];
    private int inFrames;
    private double readPos;
    private int prevStart = -1;
    private final float[] overlap;
    private final float[] window = new float[FRAME];

    // rate stage: fractional read position over the previous and the pending frames
    private double ratePos = 1;
    private float[] rateLast;

    public SoundTouch(int channels, int sampleRate, OutputStream output) {
        this.channels = channels;
        this.output = output;
        this.overlap = new float[HOP * channels];
        for (int i = 0; i < FRAME; i++) {
            window[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / FRAME));
        }
    }

    /** Sets the rate: playback speed, changing duration and pitch together. */
    public void c(float rate) {
        this.rate = rate;
    }

    /** Sets the tempo: changes duration and keeps the pitch. */
    public void d(float tempo) {
        this.tempo = tempo;
    }

    /** Puts interleaved samples in. */
    public void b(short[] samples) throws IOException {
        int frames = samples.length / channels;
        ensureCapacity(inFrames + frames);
        for (int i = 0; i < frames * channels; i++) {
            in[inFrames * channels + i] = samples[i];
        }
        inFrames += frames;
        processTempo();
    }

    /** Processes what is left and closes the output. */
    public void a() throws IOException {
        try {
            if (!stretching()) {
                output.flush();
                return;
            }
            int end = inFrames;
            ensureCapacity(inFrames + FRAME + 2 * SEARCH);
            inFrames += FRAME + 2 * SEARCH; // silence after the end, so the last windows fill
            while (readPos < end) {
                if (!step()) break;
            }
            emitRate(overlap, HOP);
            output.flush();
        } finally {
            output.close();
        }
    }

    private void ensureCapacity(int frames) {
        if (in.length < frames * channels) {
            float[] bigger = new float[Math.max(frames, inFrames * 2) * channels];
            System.arraycopy(in, 0, bigger, 0, inFrames * channels);
            in = bigger;
        }
    }

    private boolean stretching() {
        return tempo != 1f || prevStart >= 0;
    }

    private void processTempo() throws IOException {
        if (!stretching()) {
            // nothing to stretch: hand the input straight on
            emitRate(in, inFrames);
            inFrames = 0;
            return;
        }
        while (readPos + SEARCH + FRAME <= inFrames) {
            if (!step()) break;
        }
        // drop the input that no later window reaches
        int keepFrom = (int) Math.max(0, Math.min(readPos - SEARCH, prevStart < 0 ? readPos : prevStart));
        if (keepFrom > 0) {
            System.arraycopy(in, keepFrom * channels, in, 0, (inFrames - keepFrom) * channels);
            inFrames -= keepFrom;
            readPos -= keepFrom;
            if (prevStart >= 0) prevStart -= keepFrom;
        }
    }

    /** One window: picks the best aligned segment near readPos and overlap-adds it. */
    private boolean step() throws IOException {
        int nominal = (int) readPos;
        int start = nominal;
        if (prevStart >= 0) {
            int template = prevStart + HOP;
            double best = Double.NEGATIVE_INFINITY;
            for (int k = -SEARCH; k <= SEARCH; k++) {
                int candidate = nominal + k;
                if (candidate < 0 || candidate + FRAME > inFrames || template + HOP > inFrames) continue;
                double corr = 0;
                for (int i = 0; i < HOP; i += 4) {
                    corr += mono(candidate + i) * mono(template + i);
                }
                if (corr > best) {
                    best = corr;
                    start = candidate;
                }
            }
        }
        if (start + FRAME > inFrames) return false;
        float[] out = new float[HOP * channels];
        for (int i = 0; i < HOP; i++) {
            for (int ch = 0; ch < channels; ch++) {
                out[i * channels + ch] = overlap[i * channels + ch] + in[(start + i) * channels + ch] * window[i];
                overlap[i * channels + ch] = in[(start + HOP + i) * channels + ch] * window[HOP + i];
            }
        }
        emitRate(out, HOP);
        prevStart = start;
        readPos += HOP * tempo;
        return true;
    }

    private float mono(int frame) {
        float sum = 0;
        for (int ch = 0; ch < channels; ch++) sum += in[frame * channels + ch];
        return sum;
    }

    /** Resamples frames by the rate and writes them. */
    private void emitRate(float[] frames, int count) throws IOException {
        if (count <= 0) return;
        if (rate == 1f) {
            write(frames, 0, count);
            return;
        }
        // position 0 is rateLast, position p >= 1 is frames[p - 1]
        float[] out = new float[((int) (count / rate) + 2) * channels];
        int produced = 0;
        while (ratePos < count) {
            int i0 = (int) Math.floor(ratePos);
            float frac = (float) (ratePos - i0);
            for (int ch = 0; ch < channels; ch++) {
                float a = i0 == 0 ? (rateLast == null ? 0f : rateLast[ch]) : frames[(i0 - 1) * channels + ch];
                float b = frames[i0 * channels + ch];
                out[produced * channels + ch] = a + (b - a) * frac;
            }
            produced++;
            if (produced * channels >= out.length) {
                write(out, 0, produced);
                produced = 0;
            }
            ratePos += rate;
        }
        write(out, 0, produced);
        ratePos -= count;
        if (rateLast == null) rateLast = new float[channels];
        System.arraycopy(frames, (count - 1) * channels, rateLast, 0, channels);
    }

    private void write(float[] frames, int from, int count) throws IOException {
        byte[] bytes = new byte[count * channels * 2];
        for (int i = 0; i < count * channels; i++) {
            int v = Math.round(frames[from * channels + i]);
            v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
            bytes[2 * i] = (byte) v;
            bytes[2 * i + 1] = (byte) (v >> 8);
        }
        output.write(bytes);
    }
}
