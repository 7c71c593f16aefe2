/*
 * Plain holder for the sample rate, channel layout and PCM encoding of the output.
 */
package app.audio2;

public class AudioConfig {
    public int sampleRate;
    public int channelConfig;
    public int audioFormat;
}
