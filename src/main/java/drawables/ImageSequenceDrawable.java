package drawables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.elrirel.data.MySize;
import com.elrirel.data.maker_entity.ItemIsStringOrVideo;
import com.elrirel.data.maker_entity.MakerFrame;
import com.elrirel.data.maker_entity.VideoToGifItem;
import com.elrirel.utils.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ae.melvinor.ResourceHolder;
import ae.melvinor.ResourceManager;

import app.config.MakerHub;
import app.util2.BitmapUtils;
import app.util2.ObjectSerializer;

import gif.BaseGifDrawable;

import layout.ae.persist.ImageSequenceSerializedInfo;

import pl.droidsonroids.gif.FrameSource;

/**
 * Frame source over an image sequence (the "imageseq" kind): one MakerFrame per frame, each shown
 * for its own delay scaled by delayScale, drawn centred over the sequence's background colour.
 */
public class ImageSequenceDrawable extends BaseGifDrawable {
    public Context context;
    public ImageSequenceSerializedInfo info;
    public List<MakerFrame> frames = new ArrayList<>();
    public int[] frameDurations = new int[0];
    public int width;
    public int height;
    public int bkColor;
    public int frameIndex;
    public boolean released;

    /** An empty sequence; {@link #c(String, boolean)} opens one. */
    public ImageSequenceDrawable() {
    }

    public ImageSequenceDrawable(ImageSequenceSerializedInfo info, Context context) {
        this.context = context != null ? context.getApplicationContext() : null;
        setInfo(info);
    }

    public void setInfo(ImageSequenceSerializedInfo info) {
        this.info = info;
        frames = info.FrameList != null ? info.FrameList : new ArrayList<>();
        width = info.mWidth;
        height = info.mHeight;
        bkColor = info.mBkColor;
        frameDurations = new int[frames.size()];
        for (int i = 0; i < frameDurations.length; i++) {
            int delay = info.mFrame2DelayInMs != null && i < info.mFrame2DelayInMs.size()
                    ? info.mFrame2DelayInMs.get(i) : 0;
            frameDurations[i] = Math.round(delay * info.delayScale);
        }
        frameIndex = 0;
    }

    @Override
    public synchronized void b() {
        released = true;
    }

    /**
     * Opens a sequence saved as serialized data (as DrawableCreator reads the "imageseq" kind);
     * frame paths are resolved against the folder of the file.
     */
    @Override
    public void c(String source, boolean fromAssets) throws Exception {
        byte[] data;
        if (fromAssets) {
            Context ctx = context != null ? context : MakerHub.getApplication();
            try (InputStream in = ctx.getAssets().open(source)) {
                data = FileUtils.readStreamBytes(in);
            }
        } else {
            data = FileUtils.readFileBytes(source);
        }
        if (data == null) {
            throw new Exception("cannot read image sequence " + source);
        }
        ImageSequenceSerializedInfo read = ObjectSerializer.deserialize(data);
        if (read == null) {
            throw new Exception("not an image sequence: " + source);
        }
        if (!fromAssets) {
            File folder = new File(source).getParentFile();
            if (folder != null) {
                read.adjustPathIfNeed(folder.getAbsolutePath());
            }
        }
        setInfo(read);
        released = false;
    }

    @Override
    public synchronized int[] f() {
        return frameDurations;
    }

    @Override
    public synchronized int getDuration() {
        int total = 0;
        for (int duration : frameDurations) {
            total += duration;
        }
        return total;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    /** A new source over copies of the same frames, starting at the first frame. */
    @Override
    public FrameSource h() throws Exception {
        ImageSequenceDrawable copy = new ImageSequenceDrawable();
        copy.context = context;
        copy.info = info;
        copy.frames = new ArrayList<>(frames.size());
        for (MakerFrame frame : frames) {
            copy.frames.add(frame.clone());
        }
        copy.frameDurations = frameDurations.clone();
        copy.width = width;
        copy.height = height;
        copy.bkColor = bkColor;
        return copy;
    }

    @Override
    public int i() {
        return frames.size();
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    /** Draws the frame of the given index for editing; an index past the end draws nothing. */
    @Override
    public void j(Bitmap frameBuffer, long frameIndex) {
        if (frameIndex < 0 || frameIndex >= frames.size()) {
            return;
        }
        draw(frames.get((int) frameIndex).getBitmapForMaker(), frameBuffer);
    }

    @Override
    public synchronized int k(int index) {
        return index >= 0 && index < frameDurations.length ? frameDurations[index] : 0;
    }

    @Override
    public String l() {
        return "imageseq";
    }

    @Override
    public synchronized boolean m() {
        return released;
    }

    @Override
    public synchronized int n() {
        return frameIndex;
    }

    /** Draws the current frame and moves on, wrapping to the first frame after the last. */
    @Override
    public synchronized long q(Bitmap frameBuffer) {
        if (frames.isEmpty()) {
            return -1;
        }
        int shown = frameIndex;
        draw(frames.get(shown).getBitmapForShow(), frameBuffer);
        frameIndex = (frameIndex + 1) % frames.size();
        return frameDurations[shown];
    }

    /** One media item per frame, in order, imported as one resource (an existing equal one is reused). */
    @Override
    public ResourceHolder r(ResourceManager manager) {
        List<VideoToGifItem> items = new ArrayList<>(frames.size());
        for (MakerFrame frame : frames) {
            VideoToGifItem item = new ItemIsStringOrVideo(frame.resid, frame.isVideo).toImageVideoToGifItem();
            if (item != null) {
                items.add(item);
            }
        }
        return manager.createFromMediaList(items, true);
    }

    @Override
    public synchronized boolean reset() {
        frameIndex = 0;
        return true;
    }

    /** Draws the frame of the given index and returns how long it shows; the current frame stays. */
    @Override
    public int t(long timePoint, Bitmap frameBuffer) {
        if (timePoint < 0 || timePoint >= frames.size()) {
            return 0;
        }
        draw(frames.get((int) timePoint).getBitmapForShow(), frameBuffer);
        return frameDurations[(int) timePoint];
    }

    /** Fills the buffer with the background colour and fits the frame into it, centred. */
    public void draw(Bitmap frame, Bitmap frameBuffer) {
        if (frameBuffer == null || frameBuffer.isRecycled()) {
            return;
        }
        frameBuffer.eraseColor(bkColor);
        if (frame == null) {
            return;
        }
        MySize fitSize = BitmapUtils.fitSize(new MySize(frame.getWidth(), frame.getHeight()),
                frameBuffer.getWidth(), frameBuffer.getHeight());
        int left = (frameBuffer.getWidth() - fitSize.width) / 2;
        int top = (frameBuffer.getHeight() - fitSize.height) / 2;
        new Canvas(frameBuffer).drawBitmap(frame, null,
                new Rect(left, top, left + fitSize.width, top + fitSize.height), BitmapUtils.antiAliasPaint);
    }
}
