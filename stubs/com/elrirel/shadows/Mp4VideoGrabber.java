/*
 * Part of the stand-in for the app's native library (see ShadowNativeMethods): the video grabber
 * behind NativeMethods.beginGraber and its getters. It opens an MP4 (H.264) with JCodec's demuxer
 * and decoder and draws the frame shown at a time into the caller's bitmap, scaled to its size.
 */
package com.elrirel.shadows;

import android.graphics.Bitmap;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.specific.AVCMP4Adaptor;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.SeekableDemuxerTrack;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.ColorUtil;

import java.io.File;

final class Mp4VideoGrabber {
    /** grabFrame's answer for a time at or past the end. */
    static final int END = -1024;

    private final FileChannelWrapper channel;
    private final FrameGrab grab;
    final int width;
    final int height;
    final float durationMs;
    final int frameCount;
    final boolean audio;
    private int shownFrame = -1;
    private int[] shown;

    private Mp4VideoGrabber(File file) throws Exception {
        channel = NIOUtils.readableChannel(file);
        try {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(channel);
            SeekableDemuxerTrack video = (SeekableDemuxerTrack) demuxer.getVideoTrack();
            DemuxerTrackMeta meta = video.getMeta();
            grab = new FrameGrab(video, new AVCMP4Adaptor(meta));
            width = meta.getVideoCodecMeta().getSize().getWidth();
            height = meta.getVideoCodecMeta().getSize().getHeight();
            durationMs = (float) (meta.getTotalDuration() * 1000);
            frameCount = meta.getTotalFrames();
            audio = !demuxer.getAudioTracks().isEmpty();
        } catch (Exception | Error e) {
            channel.close();
            throw e;
        }
    }

    /** The grabber of a readable MP4 with a video track, else null. */
    static Mp4VideoGrabber open(String path) {
        if (path == null || !new File(path).canRead()) return null;
        try {
            return new Mp4VideoGrabber(new File(path));
        } catch (Exception | Error e) {
            return null;
        }
    }

    float frameRate() {
        return durationMs > 0 ? frameCount * 1000f / durationMs : 0;
    }

    /** Draws the frame shown at timeMs into the bitmap: 0, or END past the last frame, or -1. */
    synchronized int grabFrame(Bitmap bitmap, long timeMs) {
        if (timeMs < 0) timeMs = 0;
        if (timeMs >= durationMs) return END;
        int index = Math.min(frameCount - 1, (int) (timeMs * frameCount / durationMs));
        try {
            if (index != shownFrame) {
                if (index != shownFrame + 1) grab.seekToFramePrecise(index);
                Picture picture = grab.getNativeFrame();
                if (picture == null) return END;
                shown = toArgb(picture);
                shownFrame = index;
            }
        } catch (Exception e) {
            shownFrame = -1;
            return -1;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] scaled = new int[w * h];
        for (int y = 0; y < h; y++) {
            int sy = y * height / h;
            for (int x = 0; x < w; x++) {
                scaled[y * w + x] = shown[sy * width + x * width / w];
            }
        }
        bitmap.setPixels(scaled, 0, w, 0, 0, w, h);
        return 0;
    }

    private int[] toArgb(Picture picture) {
        Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
        byte[] d = rgb.getPlaneData(0);
        int stride = rgb.getWidth() * 3;
        int[] argb = new int[width * height];
        int x0 = picture.getStartX(), y0 = picture.getStartY();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = Math.min(y + y0, rgb.getHeight() - 1) * stride + Math.min(x + x0, rgb.getWidth() - 1) * 3;
                argb[y * width + x] = 0xff000000 | (d[i] + 128) << 16 | (d[i + 1] + 128) << 8 | (d[i + 2] + 128);
            }
        }
        return argb;
    }

    void close() {
        NIOUtils.closeQuietly(channel);
    }
}
