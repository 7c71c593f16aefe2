/*
 * Part of the stand-in for the app's native library (see ShadowNativeMethods): the video cut behind
 * NativeMethods.video_extractVideo and its progress, status, finish and cancel members. On its own
 * thread it copies the H.264 samples of a time range of an MP4 into a new MP4 with JCodec, without
 * decoding: the copy starts at the key frame at or before the range's begin, and that key frame's
 * time in the source is the cut's result.
 */
package com.elrirel.shadows;

import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

final class Mp4VideoCutter implements Runnable {
    private final String src;
    private final long beginMs;
    private final long endMs;
    private final String dest;
    private volatile int progress;
    private volatile int status;
    private volatile boolean canceled;
    private volatile long startMs;

    Mp4VideoCutter(String src, long beginMs, long endMs, String dest) {
        this.src = src;
        this.beginMs = beginMs;
        this.endMs = endMs;
        this.dest = dest;
    }

    /** Percent done; 100 once the cut has ended, well or not. */
    int progress() {
        return progress;
    }

    /** 1 when the cut was written, else 0. */
    int status() {
        return status;
    }

    /** The source time (ms) where the written cut starts. */
    long startMs() {
        return startMs;
    }

    void cancel() {
        canceled = true;
    }

    @Override
    public void run() {
        File out = new File(dest);
        try {
            status = cut(out) ? 1 : 0;
        } catch (Exception | Error e) {
            status = 0;
        }
        if (status != 1) out.delete();
        progress = 100;
    }

    private boolean cut(File out) throws Exception {
        FileChannelWrapper in = NIOUtils.readableChannel(new File(src));
        FileChannelWrapper sink = null;
        try {
            DemuxerTrack video = MP4Demuxer.createMP4Demuxer(in).getVideoTrack();
            DemuxerTrackMeta meta = video.getMeta();
            double total = meta.getTotalDuration() * 1000;
            long end = endMs > beginMs ? endMs : (long) total;
            // The samples since the last key frame before the begin, kept until the begin is reached.
            List<Packet> pending = new ArrayList<>();
            MuxerTrack track = null;
            MP4Muxer muxer = null;
            long first = 0;
            Packet p;
            while ((p = video.nextFrame()) != null && !canceled) {
                double ms = p.getPtsD() * 1000;
                if (ms >= end) break;
                if (track == null) {
                    if (p.isKeyFrame()) pending.clear();
                    pending.add(p);
                    if (ms < beginMs || !pending.get(0).isKeyFrame()) continue;
                    sink = NIOUtils.writableChannel(out);
                    muxer = MP4Muxer.createMP4MuxerToChannel(sink);
                    track = muxer.addVideoTrack(Codec.H264, meta.getVideoCodecMeta());
                    Packet key = pending.get(0);
                    first = key.getPts();
                    startMs = Math.round(key.getPtsD() * 1000);
                    // The parameter sets go before the first sample, from which the muxer builds its header.
                    ByteBuffer ps = meta.getCodecPrivate();
                    if (ps != null) {
                        ByteBuffer data = ByteBuffer.allocate(ps.remaining() + key.getData().remaining());
                        data.put(ps.duplicate()).put(key.getData().duplicate()).flip();
                        key.setData(data);
                    }
                    for (Packet q : pending) {
                        q.setPts(q.getPts() - first);
                        track.addFrame(q);
                    }
                    pending.clear();
                } else {
                    p.setPts(p.getPts() - first);
                    track.addFrame(p);
                }
                progress = (int) Math.min(99, Math.max(0, (ms - beginMs) * 100 / Math.max(1, end - beginMs)));
            }
            if (muxer == null || canceled) return false;
            muxer.finish();
            return true;
        } finally {
            NIOUtils.closeQuietly(in);
            NIOUtils.closeQuietly(sink);
        }
    }
}
