/*
 * Stand-in for the native GIF decoder behind layout.mydrawbles.GifInfoHandle (its native methods
 * are in the app's native library, which is not in the tree). A Robolectric shadow, named by
 * `shadows=` in robolectric.properties, with the members that a picked GIF's frames go through: the
 * file is read by the JDK's GIF reader (javax.imageio), each frame laid over the ones before as its
 * offset and disposal say, and drawn into the caller's bitmap.
 */
package com.elrirel.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Node;

import pl.droidsonroids.gif.GifIOException;

@Implements(className = "layout.mydrawbles.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {

    /** A decoded GIF: each frame as the whole picture (ARGB, width x height) and its delay in ms. */
    static final class Gif {
        int width;
        int height;
        final List<int[]> frames = new ArrayList<>();
        final List<Integer> delays = new ArrayList<>();
        int next;
    }

    @Implementation
    protected static long openFile(String filePath, boolean isVertical) throws GifIOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(filePath))) {
            return MediaHandles.add(decode(in));
        } catch (IOException | RuntimeException e) {
            throw new GifIOException(101, "not a GIF file: " + filePath);
        }
    }

    @Implementation
    protected static long openStream(InputStream stream, boolean isVertical) throws GifIOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(stream)) {
            return MediaHandles.add(decode(in));
        } catch (IOException | RuntimeException e) {
            throw new GifIOException(101, "not GIF data");
        }
    }

    static Gif decode(ImageInputStream in) throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        ImageReader reader = readers.next();
        try {
            reader.setInput(in, false);
            Gif gif = new Gif();
            Node screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            int count = reader.getNumImages(true);
            gif.width = screen != null ? attr(screen, "logicalScreenWidth") : reader.getWidth(0);
            gif.height = screen != null ? attr(screen, "logicalScreenHeight") : reader.getHeight(0);
            int[] canvas = new int[gif.width * gif.height];
            for (int i = 0; i < count; i++) {
                Node meta = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                Node place = child(meta, "ImageDescriptor");
                Node control = child(meta, "GraphicControlExtension");
                int left = attr(place, "imageLeftPosition");
                int top = attr(place, "imageTopPosition");
                String disposal = control == null ? "none" : ((IIOMetadataNode) control).getAttribute("disposalMethod");
                int[] before = "restoreToPrevious".equals(disposal) ? canvas.clone() : null;
                BufferedImage image = reader.read(i);
                for (int y = 0; y < image.getHeight() && y + top < gif.height; y++) {
                    for (int x = 0; x < image.getWidth() && x + left < gif.width; x++) {
                        int argb = image.getRGB(x, y);
                        if ((argb >>> 24) != 0) {
                            canvas[(y + top) * gif.width + x + left] = argb;
                        }
                    }
                }
                gif.frames.add(canvas.clone());
                gif.delays.add(control == null ? 0 : attr(control, "delayTime") * 10);
                if (before != null) {
                    canvas = before;
                } else if ("restoreToBackgroundColor".equals(disposal)) {
                    for (int y = top; y < Math.min(top + image.getHeight(), gif.height); y++) {
                        for (int x = left; x < Math.min(left + image.getWidth(), gif.width); x++) {
                            canvas[y * gif.width + x] = 0;
                        }
                    }
                }
            }
            return gif;
        } finally {
            reader.dispose();
        }
    }

    private static Node child(Node parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (name.equals(n.getNodeName())) return n;
        }
        return null;
    }

    private static int attr(Node node, String name) {
        return Integer.parseInt(((IIOMetadataNode) node).getAttribute(name));
    }

    private static Gif gif(long nativePtr) {
        return MediaHandles.get(nativePtr, Gif.class);
    }

    @Implementation
    protected static void free(long nativePtr) {
        MediaHandles.remove(nativePtr, Gif.class);
    }

    @Implementation
    protected static int getWidth(long nativePtr) {
        Gif g = gif(nativePtr);
        return g == null ? 0 : g.width;
    }

    @Implementation
    protected static int getHeight(long nativePtr) {
        Gif g = gif(nativePtr);
        return g == null ? 0 : g.height;
    }

    @Implementation
    protected static int getNumberOfFrames(long nativePtr) {
        Gif g = gif(nativePtr);
        return g == null ? 0 : g.frames.size();
    }

    @Implementation
    protected static int getFrameDuration(long nativePtr, int index) {
        Gif g = gif(nativePtr);
        return g == null ? 0 : g.delays.get(index);
    }

    /** Draws the next frame into the bitmap and moves on; answers that frame's delay. */
    @Implementation
    protected static long renderFrame(long nativePtr, Bitmap frameBuffer) {
        Gif g = gif(nativePtr);
        if (g == null) return -1;
        int index = g.next;
        draw(g, index, frameBuffer);
        g.next = (index + 1) % g.frames.size();
        return g.delays.get(index);
    }

    /** Brings the bitmap to the frame (frames are kept whole, so the frame it holds is not needed). */
    @Implementation
    protected static void seekToFrame(long nativePtr, int frameNumber, Bitmap frameBuffer, int toCache) {
        Gif g = gif(nativePtr);
        if (g == null) return;
        int index = Math.max(0, Math.min(frameNumber, g.frames.size() - 1));
        draw(g, index, frameBuffer);
        g.next = (index + 1) % g.frames.size();
    }

    private static void draw(Gif g, int index, Bitmap target) {
        Bitmap frame = Bitmap.createBitmap(g.frames.get(index), g.width, g.height, Bitmap.Config.ARGB_8888);
        target.eraseColor(0);
        new Canvas(target).drawBitmap(frame, null, new Rect(0, 0, target.getWidth(), target.getHeight()), null);
        frame.recycle();
    }
}
