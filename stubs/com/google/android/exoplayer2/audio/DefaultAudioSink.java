// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2) at the 2.8/2.9 API the app is written
// for: Maven Central serves only 2.14 and later, which lack it. The sink plays PCM through the platform's AudioTrack, after the given processors; its position
// is the media time of the first buffer plus what the track has played since.
package com.google.android.exoplayer2.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Util;

import java.nio.ByteBuffer;

public final class DefaultAudioSink implements AudioSink {
    /** Position before anything has been played. */
    public static final long CURRENT_POSITION_NOT_SET = Long.MIN_VALUE;

    private final AudioProcessor[] audioProcessors;
    private AudioTrack audioTrack;
    private int encoding;
    private int channelCount;
    private int sampleRate;
    private int bufferSize;
    private boolean playing;
    private long startMediaTimeUs = C.TIME_UNSET;
    private ByteBuffer outputBuffer;

    public DefaultAudioSink(AudioCapabilities audioCapabilities, AudioProcessor[] audioProcessors) {
        this.audioProcessors = audioProcessors;
    }

    @Override
    public void configure(int inputEncoding, int inputChannelCount, int inputSampleRate, int specifiedBufferSize,
                          int[] outputChannels, int trimStartFrames, int trimEndFrames) throws ConfigurationException {
        if (inputEncoding != C.ENCODING_PCM_16BIT && inputEncoding != C.ENCODING_PCM_8BIT
                && inputEncoding != C.ENCODING_PCM_FLOAT) {
            throw new ConfigurationException("unsupported PCM encoding: " + inputEncoding);
        }
        if (inputChannelCount != 1 && inputChannelCount != 2) {
            throw new ConfigurationException("unsupported channel count: " + inputChannelCount);
        }
        reset();
        this.encoding = inputEncoding;
        this.channelCount = inputChannelCount;
        this.sampleRate = inputSampleRate;
        this.bufferSize = specifiedBufferSize;
    }

    private void initialize() throws InitializationException {
        int channelMask = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int size = bufferSize > 0 ? bufferSize
                : Math.max(AudioTrack.getMinBufferSize(sampleRate, channelMask, encoding), sampleRate / 4
                * Util.getPcmFrameSize(encoding, channelCount));
        audioTrack = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(encoding)
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelMask)
                        .build())
                .setBufferSizeInBytes(size)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            int state = audioTrack.getState();
            audioTrack.release();
            audioTrack = null;
            throw new InitializationException(state, sampleRate, channelMask, size);
        }
        if (playing) audioTrack.play();
    }

    @Override
    public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs) throws InitializationException, WriteException {
        if (audioTrack == null) initialize();
        if (outputBuffer == null || !outputBuffer.hasRemaining()) {
            if (!buffer.hasRemaining()) return true;
            ByteBuffer data = buffer;
            for (AudioProcessor processor : audioProcessors) {
                processor.queueInput(data);
                data = processor.getOutput();
            }
            outputBuffer = data == buffer ? buffer : data;
            if (startMediaTimeUs == C.TIME_UNSET) startMediaTimeUs = Math.max(0, presentationTimeUs);
        }
        int written = audioTrack.write(outputBuffer, outputBuffer.remaining(), AudioTrack.WRITE_NON_BLOCKING);
        if (written < 0) throw new WriteException(written);
        if (outputBuffer.hasRemaining()) return false;
        if (outputBuffer != buffer) buffer.position(buffer.limit());
        outputBuffer = null;
        return true;
    }

    @Override
    public long getCurrentPositionUs(boolean sourceEnded) {
        if (audioTrack == null || startMediaTimeUs == C.TIME_UNSET) return CURRENT_POSITION_NOT_SET;
        long playedFrames = audioTrack.getPlaybackHeadPosition() & 0xffffffffL;
        return startMediaTimeUs + playedFrames * 1000000L / sampleRate;
    }

    @Override
    public void play() {
        playing = true;
        if (audioTrack != null) audioTrack.play();
    }

    @Override
    public void pause() {
        playing = false;
        if (audioTrack != null) audioTrack.pause();
    }

    @Override
    public void playToEndOfStream() {
        // in stream mode, stop lets the data already written play out
        if (audioTrack != null) audioTrack.stop();
    }

    @Override
    public void flush() {
        if (audioTrack != null) {
            audioTrack.pause();
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
        }
        outputBuffer = null;
        startMediaTimeUs = C.TIME_UNSET;
    }

    @Override
    public void reset() {
        flush();
        playing = false;
    }
}
