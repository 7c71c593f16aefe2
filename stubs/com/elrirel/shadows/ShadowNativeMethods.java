/*
 * Stand-in for the app's own native library (the native methods of com.elrirel.natives.NativeMethods),
 * which is not in the tree and can't be had. A Robolectric shadow, named by `shadows=` in
 * robolectric.properties: each member below does the work that its name, parameters and callers say,
 * in Java over the bitmaps' pixels and the files. Native methods that no member here implements answer
 * 0, false or null, as instrumentation makes them.
 */
package com.elrirel.shadows;

import com.elrirel.natives.NativeMethods;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeMethods.class)
public class ShadowNativeMethods {

    // ---- works' pages ----

    // ---- video and audio ----

    @Implementation
    protected static long beginGraber(String src) {
        return MediaHandles.add(Mp4VideoGrabber.open(src));
    }

    @Implementation
    protected static int[] getVideoSize(long handle) {
        Mp4VideoGrabber g = MediaHandles.get(handle, Mp4VideoGrabber.class);
        return g == null ? null : new int[]{g.width, g.height};
    }

    @Implementation
    protected static float getFrameRate(long handle) {
        Mp4VideoGrabber g = MediaHandles.get(handle, Mp4VideoGrabber.class);
        return g == null ? 0 : g.frameRate();
    }

    @Implementation
    protected static float getTotalDuration(long handle) {
        Mp4VideoGrabber g = MediaHandles.get(handle, Mp4VideoGrabber.class);
        return g == null ? 0 : g.durationMs;
    }

    @Implementation
    protected static int getFrameCount(long handle) {
        Mp4VideoGrabber g = MediaHandles.get(handle, Mp4VideoGrabber.class);
        return g == null ? 0 : g.frameCount;
    }

    @Implementation
    protected static long getVideoStartTime(long handle) {
        return 0;
    }

    @Implementation
    protected static boolean graber_hasAlpha(long handle) {
        return false;
    }

    @Implementation
    protected static boolean graber_hasAudio(long handle) {
        Mp4VideoGrabber g = MediaHandles.get(handle, Mp4VideoGrabber.class);
        return g != null && g.audio;
    }

    @Implementation
    protected static boolean graber_hasImage(long handle) {
        return MediaHandles.get(handle, Mp4VideoGrabber.class) != null;
    }

    @Implementation
    protected static int grabFrame(long handle, android.graphics.Bitmap bitmap, long time, boolean exact) {
        Mp4VideoGrabber g = MediaHandles.get(handle, Mp4VideoGrabber.class);
        return g == null || bitmap == null ? -1 : g.grabFrame(bitmap, time);
    }

    @Implementation
    protected static void stopGraber(long handle) {
        Mp4VideoGrabber g = MediaHandles.remove(handle, Mp4VideoGrabber.class);
        if (g != null) g.close();
    }

    @Implementation
    protected static long audioDecode_open(String path) {
        return MediaHandles.add(PcmAudioDecoder.open(path));
    }

    @Implementation
    protected static long audioDecode_getStartTime(long handle) {
        return 0;
    }

    @Implementation
    protected static long audioDecode_getTotalTime(long handle) {
        PcmAudioDecoder d = MediaHandles.get(handle, PcmAudioDecoder.class);
        return d == null ? 0 : d.totalMs();
    }

    @Implementation
    protected static long audioDecode_getBitrate(long handle) {
        PcmAudioDecoder d = MediaHandles.get(handle, PcmAudioDecoder.class);
        return d == null ? 0 : d.bitrate;
    }

    @Implementation
    protected static byte[] audioDecode_grabSample(long handle, long needTime) {
        PcmAudioDecoder d = MediaHandles.get(handle, PcmAudioDecoder.class);
        return d == null ? null : d.grab(needTime);
    }

    @Implementation
    protected static long audioDecode_getNextPos(long handle) {
        PcmAudioDecoder d = MediaHandles.get(handle, PcmAudioDecoder.class);
        return d == null ? 0 : d.nextPos();
    }

    @Implementation
    protected static int audioDecode_seek(long handle, long seekTime) {
        PcmAudioDecoder d = MediaHandles.get(handle, PcmAudioDecoder.class);
        return d == null ? -1 : d.seek(seekTime);
    }

    @Implementation
    protected static void audioDecode_close(long handle) {
        MediaHandles.remove(handle, PcmAudioDecoder.class);
    }

    @Implementation
    protected static long audioEncode_begin(String path, long bitrate) {
        return path == null ? 0 : MediaHandles.add(new PcmAudioEncoder(path));
    }

    @Implementation
    protected static int audioEncode_writePCM(long handle, byte[] pcm) {
        PcmAudioEncoder e = MediaHandles.get(handle, PcmAudioEncoder.class);
        return e == null ? -1 : e.write(pcm);
    }

    @Implementation
    protected static int audioEncode_finish(long handle) {
        PcmAudioEncoder e = MediaHandles.remove(handle, PcmAudioEncoder.class);
        return e == null ? -1 : e.finish();
    }

    @Implementation
    protected static long video_extractVideo(String srcPath, long beginMs, long endMs, String destPath) {
        Mp4VideoCutter cut = new Mp4VideoCutter(srcPath, beginMs, endMs, destPath);
        new Thread(cut, "video cut").start();
        return MediaHandles.add(cut);
    }

    @Implementation
    protected static int video_getExtractProgress(long handle) {
        Mp4VideoCutter cut = MediaHandles.get(handle, Mp4VideoCutter.class);
        return cut == null ? 100 : cut.progress();
    }

    @Implementation
    protected static int video_getExtractStatus(long handle) {
        Mp4VideoCutter cut = MediaHandles.get(handle, Mp4VideoCutter.class);
        return cut == null ? 0 : cut.status();
    }

    @Implementation
    protected static long video_finishExtractVideo(long handle) {
        Mp4VideoCutter cut = MediaHandles.remove(handle, Mp4VideoCutter.class);
        return cut == null ? 0 : cut.startMs();
    }

    @Implementation
    protected static void video_cancelExtract(long handle) {
        Mp4VideoCutter cut = MediaHandles.get(handle, Mp4VideoCutter.class);
        if (cut != null) cut.cancel();
    }
}
