/*
 * Reads effect-processed PCM for an image layer from an AudioEffectCache and keeps its own read
 * offset. Construction asks the cache to build. seekTo converts ms to a byte offset, and read
 * advances that offset by the bytes returned.
 */
package app.audio.effect;

import org.jetbrains.annotations.NotNull;

import com.airbnb.lottie.model.layer.ImageLayer;

/**
 * 从一个图层上读取数据
 */
public class LayerAudioSource implements AudioDataSource {

    public ImageLayer layer;
    public AudioEffectCache reader;
    public long position;

    public LayerAudioSource(ImageLayer layer, AudioEffectCache reader) {
        this.layer = layer;
        this.reader = reader;
        reader.requestBuild(false);
    }

    @Override
    public synchronized boolean seekTo(long time) {
        // position is a byte offset, not ms, and that offset is what readEffectedPcm and hasDataAt
        // receive.
        position = PcmTimeUtils.durationMsToBytes(time);
        return true;
    }

    @Override
    public synchronized long getDataLength() {
        return Math.round(layer.getInOutDuration());
    }

    @Override
    public synchronized int read(@NotNull byte[] buffer, int offset, int length) {
        int read = reader.readEffectedPcm(position, buffer, offset, length);
        if (read > 0) {
            position += read;
        }
        return read;
    }

    @NotNull
    @Override
    public synchronized AudioDataSource clone() {
        // The clone shares the layer and cache but starts at position 0, and its constructor calls
        // requestBuild again.
        return new LayerAudioSource(this.layer, reader);
    }

    @Override
    public synchronized void prepare() {

    }

    @Override
    public synchronized boolean isEnded() {
        return !reader.hasDataAt(position);
    }

    @Override
    public synchronized void release() {

    }
}
