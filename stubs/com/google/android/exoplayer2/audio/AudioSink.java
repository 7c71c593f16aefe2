// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2) at the 2.8/2.9 API the app is written
// for: Maven Central serves only 2.14 and later, which lack it. Where decoded PCM is played.
package com.google.android.exoplayer2.audio;

import java.nio.ByteBuffer;

public interface AudioSink {
    final class ConfigurationException extends Exception {
        public ConfigurationException(String message) {
            super(message);
        }
    }

    final class InitializationException extends Exception {
        public final int audioTrackState;

        public InitializationException(int audioTrackState, int sampleRate, int channelConfig, int bufferSize) {
            super("AudioTrack init failed: " + audioTrackState + ", config(" + sampleRate + ", " + channelConfig
                    + ", " + bufferSize + ")");
            this.audioTrackState = audioTrackState;
        }
    }

    final class WriteException extends Exception {
        public final int errorCode;

        public WriteException(int errorCode) {
            super("AudioTrack write failed: " + errorCode);
            this.errorCode = errorCode;
        }
    }

    void configure(int inputEncoding, int inputChannelCount, int inputSampleRate, int specifiedBufferSize,
                   int[] outputChannels, int trimStartFrames, int trimEndFrames) throws ConfigurationException;

    boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs) throws InitializationException, WriteException;

    long getCurrentPositionUs(boolean sourceEnded);

    void play();

    void pause();

    void playToEndOfStream() throws WriteException;

    void flush();

    void reset();
}
