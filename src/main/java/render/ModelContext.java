package render;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.elrirel.gifmaker.MyDrawableResourceType;

/**
 * One resource drawn into the frames of a MyGifMaker output: where it sits on the timeline
 * (startTime and duration in ms), in which order it is drawn (drawOrder, lower first) and how
 * its frame at a time is drawn.
 */
public abstract class ModelContext {
    public MyDrawableResourceType resourceType = MyDrawableResourceType.Unknown;
    public int startTime;
    public int duration;
    public int drawOrder;
    /** Length of the whole output, set by the maker once every resource is known. */
    public int totalDuration;

    public void setTotalDuration(int totalDuration) {
        this.totalDuration = totalDuration;
    }

    /** The resource's frame shown at the time (ms from the start of the output). */
    public abstract int getFrameIndexAt(int timeMs);

    /**
     * Draws the resource's frame for the output frame frameIndex, which starts at timeMs, onto
     * the canvas; frameBitmap is the bitmap behind the canvas.
     */
    public abstract void draw(int frameIndex, float timeMs, Bitmap frameBitmap, Canvas canvas);
}
