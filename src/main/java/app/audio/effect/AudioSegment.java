/*
 * Wraps a native audio decoder handle and serves PCM for a time range in millisecond steps. The
 * constructor opens the handle through prepare, and seekTo sets the read position. Each
 * getPcmAtDuration call then decodes the next chunk, padding with silence before the stream's
 * start time and stopping at end. release closes the handle, and finalize also calls it.
 */
package app.audio.effect;

import com.elrirel.natives.NativeMethods;

import app.util2.AppLogger;

public class AudioSegment implements PcmSource {
    public final String url;
    public final long from;
    public final long end;
    /**
     * Native decoder handle. 0 means not open, and getBitrate and getDuration then return 0.
     */
    public long handle;
    public long startTime;
    /**
     * Read position in ms; it stays -1 until the first seekTo.
     */
    public long position = -1;

    public AudioSegment(String url, long from, long end) {
        this.url = url;
        prepare();
        this.from = from;
        this.end = end;
    }

    public AudioSegment(String url) {
        this.url = url;
        prepare();
        this.from = 0;
        // prepare has already run, so the total time comes from the opened handle.
        this.end = NativeMethods.audioDecode_getTotalTime(handle);
    }

    @Override
    public synchronized byte[] getPcmAtDuration(long duration) {
        if (position >= end) return null;
        byte[] head = null;
        // Before startTime there is no decoded audio, so zero bytes stand in as silence. Example:
        // startTime 200, position 0, duration 500 gives 200 ms of zeros, then 300 ms decoded from
        // 200.
        if (position < startTime) {
            if (position + duration <= startTime) {
                position += duration;
                return new byte[(int) PcmTimeUtils.durationMsToBytes(duration)];
            }
            long d = startTime - position;
            position += d;
            duration -= d;
            head = new byte[(int) PcmTimeUtils.durationMsToBytes(d)];
        }
        if (position + duration > end) {
            duration = end - position;
        }
        if (position >= end || duration <= 0) return head;
        byte[] data = NativeMethods.audioDecode_grabSample(handle, duration);
        long preP = position;
        // The decoder reports where it actually stopped, which may differ from position +
        // duration.
        position = NativeMethods.audioDecode_getNextPos(handle);
        if (position < preP) {
            //下一位置比当前位置小时，保留当前位置
            AppLogger.error("AudioSegment", "the two stamp is the same so break directly,nextpos:%d,oldpos:%d", position, preP);
            position = preP;
        }
        if (head == null) return data;
        if (data == null) return head;
        // head is all zeros, so leaving the first head.length bytes of tmp unset and copying data
        // after them yields silence followed by decoded audio.
        byte[] tmp = new byte[data.length + head.length];
        System.arraycopy(data, 0, tmp, head.length, data.length);
        return tmp;
    }

    @Override
    public long getDurationMs() {
        return from;
    }

    @Override
    public AudioSegment clone() {
        return new AudioSegment(url, from, end);
    }

    public synchronized long getBitrate() {
        return handle != 0 ?
                NativeMethods.audioDecode_getBitrate(handle) : 0;
    }

    public synchronized long getDuration() {
        return handle != 0 ?
                NativeMethods.audioDecode_getTotalTime(handle) : 0;
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        release();
    }

    public synchronized long getLength() {
        return end - from;
    }

    public boolean isOpen() {
        return handle != 0;
    }

    @Override
    public synchronized void prepare() {
        if (handle != 0) return;
        handle = NativeMethods.audioDecode_open(url);
        if (handle != 0)
            startTime = NativeMethods.audioDecode_getStartTime(handle);
    }

    @Override
    public synchronized void release() {
        if (handle != 0) {
            NativeMethods.audioDecode_close(handle);
            handle = 0;
        }
    }

    @Override
    public synchronized void seekTo(long time) {
        // A repeated seek to the current position skips the native seek. position keeps the
        // requested time even when the decoder is sent to startTime, so later reads pad the gap
        // with silence.
        if (position != -1 && position == time) return;
        position = time;
        //如果小于音频开始时间，直接跳到开始时间
        if (time <= startTime)
            NativeMethods.audioDecode_seek(handle, startTime);
        else
            NativeMethods.audioDecode_seek(handle, time);
    }
}
