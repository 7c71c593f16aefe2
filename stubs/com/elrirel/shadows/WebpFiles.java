/*
 * Part of the stand-in for the app's own native library (see ShadowNativeMethods): WebP files. Each
 * frame is coded by the platform (Bitmap.compress(WEBP_LOSSLESS), BitmapFactory); an animated file is
 * the RIFF container of the WebP format, a VP8X header, an ANIM chunk and one ANMF chunk a frame.
 * Open writers and readers are kept by handle.
 */
package com.elrirel.shadows;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class WebpFiles {
    private WebpFiles() {
    }

    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, Writer> WRITERS = new ConcurrentHashMap<>();
    private static final Map<Long, Reader> READERS = new ConcurrentHashMap<>();

    /** One frame: its place on the canvas, its time, how it is drawn, and its chunks (ALPH, VP8, VP8L). */
    static final class Frame {
        int x, y, width, height, duration;
        boolean blend = true, disposeToBackground;
        byte[] data;
        boolean alpha;
    }

    static boolean saveStill(Bitmap bitmap, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    // ---- writer ----

    private static final class Writer {
        final int width, height;
        final String path;
        final List<Frame> frames = new ArrayList<>();

        Writer(int width, int height, String path) {
            this.width = width;
            this.height = height;
            this.path = path;
        }
    }

    static long create(int width, int height, String path) {
        if (width <= 0 || height <= 0 || path == null) {
            return 0;
        }
        Writer w = new Writer(width, height, path);
        long handle = NEXT.getAndIncrement();
        WRITERS.put(handle, w);
        return handle;
    }

    /**
     * The delay given with a frame is the time since the frame before it, which it ends; the first
     * frame's starts the file.
     */
    static void addFrame(long handle, Bitmap bitmap, int delay) {
        Writer w = WRITERS.get(handle);
        if (w == null || bitmap == null) {
            return;
        }
        if (!w.frames.isEmpty()) {
            w.frames.get(w.frames.size() - 1).duration = Math.max(delay, 0);
        }
        Bitmap frame = bitmap.getWidth() == w.width && bitmap.getHeight() == w.height ? bitmap
                : Bitmap.createScaledBitmap(bitmap, w.width, w.height, true);
        ByteArrayOutputStream still = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, still);
        Frame f = new Frame();
        f.width = w.width;
        f.height = w.height;
        f.blend = false;
        f.data = imageChunks(still.toByteArray());
        f.alpha = frame.hasAlpha();
        w.frames.add(f);
    }

    /** Writes the file; the last frame lasts lastDuration. */
    static void finish(long handle, int lastDuration) {
        Writer w = WRITERS.remove(handle);
        if (w == null || w.frames.isEmpty()) {
            return;
        }
        w.frames.get(w.frames.size() - 1).duration = Math.max(lastDuration, 0);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        boolean alpha = false;
        for (Frame f : w.frames) {
            alpha |= f.alpha;
        }
        byte[] vp8x = new byte[10];
        vp8x[0] = (byte) (0x02 | (alpha ? 0x10 : 0));
        put24(vp8x, 4, w.width - 1);
        put24(vp8x, 7, w.height - 1);
        chunk(body, "VP8X", vp8x);
        // background clear, loop for ever
        chunk(body, "ANIM", new byte[6]);
        for (Frame f : w.frames) {
            byte[] head = new byte[16];
            put24(head, 0, f.x / 2);
            put24(head, 3, f.y / 2);
            put24(head, 6, f.width - 1);
            put24(head, 9, f.height - 1);
            put24(head, 12, Math.min(f.duration, 0xffffff));
            head[15] = (byte) ((f.blend ? 0 : 0x02) | (f.disposeToBackground ? 0x01 : 0));
            ByteArrayOutputStream anmf = new ByteArrayOutputStream();
            anmf.write(head, 0, head.length);
            anmf.write(f.data, 0, f.data.length);
            chunk(body, "ANMF", anmf.toByteArray());
        }
        try (OutputStream out = new FileOutputStream(w.path)) {
            out.write(riff(body.toByteArray()));
        } catch (IOException e) {
            new File(w.path).delete();
        }
    }

    // ---- reader ----

    private static final class Reader {
        int width, height;
        boolean opaque = true;
        final List<Frame> frames = new ArrayList<>();
        int next;
    }

    static long open(byte[] bytes) {
        Reader r = parse(bytes);
        if (r == null) {
            return 0;
        }
        long handle = NEXT.getAndIncrement();
        READERS.put(handle, r);
        return handle;
    }

    static long openFile(String path) {
        try {
            return open(Files.readAllBytes(new File(path).toPath()));
        } catch (IOException e) {
            return 0;
        }
    }

    private static Reader parse(byte[] b) {
        if (b == null || b.length < 20 || !tag(b, 0, "RIFF") || !tag(b, 8, "WEBP")) {
            return null;
        }
        Reader r = new Reader();
        boolean animated = false;
        int end = Math.min(b.length, 8 + get32(b, 4));
        for (int p = 12; p + 8 <= end; ) {
            int size = get32(b, p + 4);
            int data = p + 8;
            if (size < 0 || data + size > end) {
                break;
            }
            if (tag(b, p, "VP8X")) {
                animated = (b[data] & 0x02) != 0;
                r.opaque = (b[data] & 0x10) == 0;
                r.width = get24(b, data + 4) + 1;
                r.height = get24(b, data + 7) + 1;
            } else if (tag(b, p, "ANMF") && size >= 16) {
                Frame f = new Frame();
                f.x = get24(b, data) * 2;
                f.y = get24(b, data + 3) * 2;
                f.width = get24(b, data + 6) + 1;
                f.height = get24(b, data + 9) + 1;
                f.duration = get24(b, data + 12);
                f.blend = (b[data + 15] & 0x02) == 0;
                f.disposeToBackground = (b[data + 15] & 0x01) != 0;
                f.data = java.util.Arrays.copyOfRange(b, data + 16, data + size);
                f.alpha = hasChunk(f.data, "ALPH") || hasChunk(f.data, "VP8L");
                r.frames.add(f);
            }
            p = data + size + (size & 1);
        }
        if (!animated) {
            // a still picture: one frame, the whole file
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(b, 0, b.length, o);
            if (o.outWidth <= 0) {
                return null;
            }
            Frame f = new Frame();
            f.width = r.width = o.outWidth;
            f.height = r.height = o.outHeight;
            f.blend = false;
            f.data = b;
            r.frames.clear();
            r.frames.add(f);
            return r;
        }
        return r.frames.isEmpty() || r.width <= 0 ? null : r;
    }

    static Reader reader(long handle) {
        return READERS.get(handle);
    }

    static void free(long handle) {
        READERS.remove(handle);
    }

    static int width(long handle) {
        Reader r = reader(handle);
        return r == null ? 0 : r.width;
    }

    static int height(long handle) {
        Reader r = reader(handle);
        return r == null ? 0 : r.height;
    }

    static int frameCount(long handle) {
        Reader r = reader(handle);
        return r == null ? 0 : r.frames.size();
    }

    static int frameDuration(long handle, int index) {
        Reader r = reader(handle);
        return r == null || index < 0 || index >= r.frames.size() ? 0 : r.frames.get(index).duration;
    }

    static int[] frameDurations(long handle) {
        Reader r = reader(handle);
        if (r == null) {
            return null;
        }
        int[] d = new int[r.frames.size()];
        for (int i = 0; i < d.length; i++) {
            d[i] = r.frames.get(i).duration;
        }
        return d;
    }

    static int duration(long handle) {
        int sum = 0;
        int[] d = frameDurations(handle);
        if (d != null) {
            for (int v : d) {
                sum += v;
            }
        }
        return sum;
    }

    static boolean opaque(long handle) {
        Reader r = reader(handle);
        return r != null && r.opaque;
    }

    static int nextIndex(long handle) {
        Reader r = reader(handle);
        return r == null ? 0 : r.next;
    }

    static boolean rewind(long handle) {
        Reader r = reader(handle);
        if (r == null) {
            return false;
        }
        r.next = 0;
        return true;
    }

    /** Draws the next frame over the canvas in bitmap and moves on; answers that frame's duration. */
    static long renderNext(long handle, Bitmap canvas) {
        Reader r = reader(handle);
        if (r == null) {
            return -1;
        }
        int index = r.next;
        if (index == 0) {
            canvas.eraseColor(0);
        } else {
            dispose(r, index - 1, canvas);
        }
        draw(r, index, canvas);
        r.next = (index + 1) % r.frames.size();
        return r.frames.get(index).duration;
    }

    /**
     * Brings the canvas in bitmap to the frame: it holds frame `from` already (or nothing, when from
     * is negative), and the frames after it are drawn over it in turn.
     */
    static void seek(long handle, int frame, Bitmap canvas, int from) {
        Reader r = reader(handle);
        if (r == null) {
            return;
        }
        frame = Math.max(0, Math.min(frame, r.frames.size() - 1));
        if (from < 0 || from > frame) {
            canvas.eraseColor(0);
            from = -1;
        }
        for (int i = from + 1; i <= frame; i++) {
            if (i > 0) {
                dispose(r, i - 1, canvas);
            }
            draw(r, i, canvas);
        }
        r.next = (frame + 1) % r.frames.size();
    }

    private static void dispose(Reader r, int index, Bitmap canvas) {
        Frame f = r.frames.get(index);
        if (f.disposeToBackground) {
            Paint clear = new Paint();
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            new Canvas(canvas).drawRect(scaled(r, canvas, f), clear);
        }
    }

    private static void draw(Reader r, int index, Bitmap canvas) {
        Frame f = r.frames.get(index);
        byte[] still = f.data.length > 12 && tag(f.data, 0, "RIFF") ? f.data : still(f);
        Bitmap image = BitmapFactory.decodeByteArray(still, 0, still.length);
        if (image == null) {
            return;
        }
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        if (!f.blend) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        }
        new Canvas(canvas).drawBitmap(image, null, scaled(r, canvas, f), paint);
        image.recycle();
    }

    /** The frame's place on a canvas bitmap of any size. */
    private static android.graphics.RectF scaled(Reader r, Bitmap canvas, Frame f) {
        float sx = (float) canvas.getWidth() / r.width, sy = (float) canvas.getHeight() / r.height;
        return new android.graphics.RectF(f.x * sx, f.y * sy, (f.x + f.width) * sx, (f.y + f.height) * sy);
    }

    /** A frame's chunks as a still file of their own. */
    private static byte[] still(Frame f) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (hasChunk(f.data, "ALPH")) {
            byte[] vp8x = new byte[10];
            vp8x[0] = 0x10;
            put24(vp8x, 4, f.width - 1);
            put24(vp8x, 7, f.height - 1);
            chunk(body, "VP8X", vp8x);
        }
        body.write(f.data, 0, f.data.length);
        return riff(body.toByteArray());
    }

    /** The image chunks (ALPH, VP8, VP8L) of a still file; the rest (VP8X, ICCP, ...) has no place in a frame. */
    private static byte[] imageChunks(byte[] file) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int p = 12; p + 8 <= file.length; ) {
            int size = get32(file, p + 4);
            int next = Math.min(file.length, p + 8 + size + (size & 1));
            if (tag(file, p, "ALPH") || tag(file, p, "VP8 ") || tag(file, p, "VP8L")) {
                out.write(file, p, next - p);
            }
            p = next;
        }
        return out.toByteArray();
    }

    private static boolean hasChunk(byte[] chunks, String name) {
        for (int p = 0; p + 8 <= chunks.length; ) {
            if (tag(chunks, p, name)) {
                return true;
            }
            int size = get32(chunks, p + 4);
            if (size < 0) {
                return false;
            }
            p += 8 + size + (size & 1);
        }
        return false;
    }

    private static byte[] riff(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('R');
        out.write('I');
        out.write('F');
        out.write('F');
        byte[] size = new byte[4];
        put32(size, 0, body.length + 4);
        out.write(size, 0, 4);
        out.write('W');
        out.write('E');
        out.write('B');
        out.write('P');
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String name, byte[] data) {
        for (int i = 0; i < 4; i++) {
            out.write(name.charAt(i));
        }
        byte[] size = new byte[4];
        put32(size, 0, data.length);
        out.write(size, 0, 4);
        out.write(data, 0, data.length);
        if ((data.length & 1) != 0) {
            out.write(0);
        }
    }

    private static boolean tag(byte[] b, int p, String name) {
        for (int i = 0; i < 4; i++) {
            if (p + i >= b.length || b[p + i] != name.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static void put24(byte[] b, int p, int v) {
        b[p] = (byte) v;
        b[p + 1] = (byte) (v >> 8);
        b[p + 2] = (byte) (v >> 16);
    }

    private static void put32(byte[] b, int p, int v) {
        put24(b, p, v);
        b[p + 3] = (byte) (v >> 24);
    }

    private static int get24(byte[] b, int p) {
        return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8 | (b[p + 2] & 0xff) << 16;
    }

    private static int get32(byte[] b, int p) {
        return get24(b, p) | (b[p + 3] & 0xff) << 24;
    }
}
