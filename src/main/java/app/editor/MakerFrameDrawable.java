/*
 * Plays a list of MakerFrames groups as one animation in which every frame has the same duration.
 * findFrameEntry maps a global frame number to a group and a local index within it. q draws the
 * frame at the shared frameIndex cursor into a bitmap, scaled to fit and centered, then advances
 * the cursor and wraps it at frameCount. j and t draw a requested frame number instead. h builds
 * an independent copy from cloned groups, and r turns the groups into media items for a
 * ResourceManager.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Pair;

import com.elrirel.data.MySize;
import com.elrirel.data.maker_entity.MakerFrames;
import com.elrirel.data.maker_entity.VideoToGifItem;

import java.util.ArrayList;
import java.util.List;

import layout.ae.persist.ConstFrameDrawableSerializedInfo;

import gif.BaseGifDrawable;

import ae.melvinor.ResourceHolder;
import ae.melvinor.ResourceManager;

import app.util2.BitmapUtils;

import pl.droidsonroids.gif.FrameSource;

public class MakerFrameDrawable extends BaseGifDrawable implements FrameSource {
    public List<MakerFrames> frames;
    public Context context;

    /**
     * Cursor read by n and q and rewound by reset. q advances it, and j and t advance it only when
     * the requested frame is not found. It wraps to 0 at frameCount.
     */
    public int frameIndex;

    /**
     * Built once by f and then returned as is.
     */
    public int[] frameDurations;
    public int width;
    public int height;
    public float frameRate;
    /**
     * Duration of every frame, in milliseconds per getDuration; for example, 30 frames of 40 each
     * give getDuration 1200.
     */
    public int durationPerFrame;
    /**
     * Given directly rather than summed from the groups' resFrameCount; frame numbers past the
     * groups' total make findFrameEntry return null.
     */
    public int frameCount;

    public MakerFrameDrawable(Context context, List<MakerFrames> frames, int width,
                              int height, float frameRate, int frameCount, int durationPerFrame) {
        this.frames = frames;
        // Keeps the application context rather than the given one, so no shorter-lived context
        // such as an Activity is retained.
        this.context = context.getApplicationContext();
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.frameCount = frameCount;
        this.durationPerFrame = durationPerFrame;
    }

    /**
     * Rebuilds from serialized info, with totalFrameCount becoming frameCount; frameDurations is
     * not restored and is rebuilt by f on demand.
     */
    public MakerFrameDrawable(Context context, ConstFrameDrawableSerializedInfo info) {
        this.frames = info.makerFrames;
        this.context = context.getApplicationContext();
        this.durationPerFrame = info.durationPerFrame;
        this.width = info.width;
        this.height = info.height;
        this.frameRate = info.frameRate;
        this.frameCount = info.totalFrameCount;
    }

    /**
     * @return the frame rate of the animation
     */
    @Override
    public float a() {
        return 1.0f * frameRate;
    }

    @Override
    public synchronized void b() {
    }

    @Override
    public void c(String s, boolean b) throws Exception {

    }

    @Override
    public synchronized int d(long[] times, Bitmap bitmap) {
        return 0;
    }

    @Override
    public synchronized long e() {
        return 0;
    }

    @Override
    public synchronized int[] f() {
        if (frameDurations != null) {
            return frameDurations;
        }
        frameDurations = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            // Every entry gets the same constant; frameCount 3 with durationPerFrame 50 gives {50,
            // 50, 50}.
            frameDurations[i] = durationPerFrame;
        }
        return frameDurations;
    }

    @Override
    public synchronized void g() {

    }

    /**
     * The intrinsic duration of a single iteration of the animation
     *
     * @return duration in milliseconds
     */
    @Override
    public synchronized int getDuration() {
        return frameCount * durationPerFrame;
    }

    /**
     * Returns the intrinsic height of the underlying animation.
     *
     * @return the intrinsic height, in pixels
     */
    @Override
    public int getHeight() {
        return height;
    }

    /**
     * Returns the intrinsic width of the underlying animation.
     *
     * @return the intrinsic width, in pixels
     */
    @Override
    public int getWidth() {
        return width;
    }

    /**
     * The copy gets its own list of cloned MakerFrames instead of the same group objects, and it
     * starts with frameIndex 0 and no cached durations.
     */
    @Override
    public FrameSource h() throws Exception {
        // 拷贝新的
        List<MakerFrames> framesClone = new ArrayList<>(frames.size());
        for (MakerFrames frame : frames) {
            framesClone.add(frame.clone());
        }
        return new MakerFrameDrawable(context, framesClone, width, height, frameRate, frameCount, durationPerFrame);
    }

    /**
     * @return the number of frames
     */
    @Override
    public int i() {
        return frameCount;
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    @Override
    public void j(Bitmap bitmap, long l) {
        // The long frame number is cast to int. On a miss only the cursor moves and nothing is
        // drawn. This path draws over whatever the bitmap already holds, since it does not erase
        // first.
        Pair<MakerFrames, Integer> info = findFrameEntry((int) l);
        if (info == null) {
            frameIndex++;
            if (frameIndex >= frameCount) {
                frameIndex = 0;
            }
        } else {
            Bitmap frame = info.first.getBitmapForMaker(info.second);
            if (frame != null) {
                // Fits the drawable's own width and height into the target and centers it; if
                // fitSize returns 300x300 for a 400x300 bitmap, the offsets are 50 and 0.
                MySize fitSize = BitmapUtils.fitSize(new MySize(width, height), bitmap.getWidth(), bitmap.getHeight());

                int offsetLeft = (bitmap
                        .getWidth() - fitSize.width) / 2;
                int offsetTop = (bitmap
                        .getHeight() - fitSize.height) / 2;
                new Canvas(bitmap).drawBitmap(
                        frame, null,
                        new Rect(
                                offsetLeft, offsetTop, offsetLeft + fitSize.width, offsetTop + fitSize.height),
                        BitmapUtils.antiAliasPaint);
            }
        }
    }

    @Override
    public synchronized int k(int i) {
        return durationPerFrame;
    }

    @Override
    public String l() {
        return "ConstFrameRateDrawable";
    }

    @Override
    public synchronized boolean m() {
        return false;
    }

    @Override
    public synchronized int n() {
        return frameIndex;
    }

    @Override
    public Bitmap.Config o() {
        return Bitmap.Config.ARGB_8888;
    }

    @Override
    public synchronized long[] p() {
        return new long[0];
    }

    @Override
    public synchronized long q(Bitmap bitmap) {
        // Draws the frame at the cursor, then always advances and wraps it. It returns
        // durationPerFrame as the delay, whether or not anything was drawn.
        Pair<MakerFrames, Integer> info = findFrameEntry(frameIndex);
        if (info == null) {
            frameIndex++;
            if (frameIndex >= frameCount) {
                frameIndex = 0;
            }
            return (long) durationPerFrame;
        }
        Bitmap frame = info.first.getBitmapForShow(info.second);
        if (frame != null) {
            // Erasing first stops the previous frame from showing through. When getBitmapForShow
            // returns null, the bitmap keeps its old content.
            bitmap.eraseColor(Color.TRANSPARENT);
            Canvas canvas = new Canvas(bitmap);
            // Unlike j and t, the fit here is based on the frame bitmap's own size, and the draw
            // uses no paint.
            MySize fitSize = BitmapUtils.fitSize(new MySize(frame.getWidth(), frame.getHeight()), bitmap.getWidth(), bitmap
                    .getHeight());
            int left = (bitmap.getWidth() - fitSize.width) / 2;
            int top = (bitmap.getHeight() - fitSize.height) / 2;
            canvas.drawBitmap(frame,
                    null,
                    new Rect(left, top, left + fitSize.width, top + fitSize.height), null);
        }
        frameIndex++;
        if (frameIndex >= frameCount) {
            frameIndex = 0;
        }
        return (long) durationPerFrame;
    }

    /**
     * Builds exactly one VideoToGifItem per group, in order. A group that gives no conversion gets
     * a placeholder item built from its resid, so the list stays the same length as frames.
     */
    @Override
    public ResourceHolder r(ResourceManager manager) {
        List convertableResources = new ArrayList<>();
        for (MakerFrames frames1 : frames) {
            VideoToGifItem convert = frames1.toVideoToGifItem();
            if (convert != null) {
                convert.replaceRawByConvertInfoIfNeed();
                convertableResources.add(convert);
            } else {
                convertableResources.add(new VideoToGifItem(frames1.resid, 2,
                        0L, 0L, 0L, 0.0F, 0, 0, false));
            }
        }
        return manager.createFromMediaList(convertableResources, true);
    }

    @Override
    public synchronized boolean reset() {
        // Rewinds only the cursor; the cached frameDurations are kept.
        frameIndex = 0;
        return true;
    }

    @Override
    public int t(long l, Bitmap bitmap) {
        // Draws the requested global frame without moving the cursor on a hit. It moves the cursor
        // only on a miss, skips drawing into a recycled bitmap, and returns durationPerFrame
        // either way.
        Pair<MakerFrames, Integer> info = findFrameEntry((int) l);
        if (info == null) {
            frameIndex++;
            if (frameIndex >= frameCount) {
                frameIndex = 0;
            }
            return durationPerFrame;
        }
        Bitmap frame = info.first.getBitmapForShow(info.second);
        if (frame != null && !bitmap.isRecycled()) {
            MySize fitSize = BitmapUtils.fitSize(new MySize(width, height), bitmap.getWidth(), bitmap
                    .getHeight());

            int offsetLeft = (bitmap
                    .getWidth() - fitSize.width) / 2;
            int offsetTop = (bitmap
                    .getHeight() - fitSize.height) / 2;
            new Canvas(bitmap).drawBitmap(
                    frame, null,
                    new Rect(
                            offsetLeft, offsetTop, offsetLeft + fitSize.width, offsetTop + fitSize.height),
                    BitmapUtils.antiAliasPaint);
        }
        return durationPerFrame;
    }

    /**
     * 找到第index帧所在的MakerFrames，以及它在其中的帧序号
     */
    public Pair<MakerFrames, Integer> findFrameEntry(int index) {
        // Subtracts each group's count until the index falls inside a group. With counts 10 and 5,
        // index 12 gives (second group, 2) and index 15 gives null.
        for (MakerFrames make : frames) {
            if (index < make.resFrameCount) {
                return new Pair<>(make, index);
            }
            index -= make.resFrameCount;
        }
        return null;
    }
}
