package rangeseekbar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elrirel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One handle of a range seek bar: type 0 is the left (start) handle, 1 the right (end) one. It
 * keeps its place both as a percent of the range (value) and in view pixels (pixel), and where a
 * drag last touched it (offset).
 */
public class RangeThumb {
    private final int type;
    private final Bitmap bitmap;
    private double value;
    private double pixel;
    private double offset;

    public RangeThumb(int type, Bitmap bitmap) {
        this.type = type;
        this.bitmap = bitmap;
    }

    /**
     * The start handle at 0 % and the end handle at 100 %.
     */
    public static List<RangeThumb> createThumbs(Resources resources) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.seekbar_thumb);
        List<RangeThumb> thumbs = new ArrayList<>(2);
        RangeThumb start = new RangeThumb(0, bitmap);
        start.setValue(0);
        thumbs.add(start);
        RangeThumb end = new RangeThumb(1, bitmap);
        end.setValue(100);
        thumbs.add(end);
        return thumbs;
    }

    /** Width of the widest handle, 0 for none. */
    public static float computeThumbWidth(List<RangeThumb> thumbs) {
        float width = 0;
        for (RangeThumb thumb : thumbs) {
            width = Math.max(width, thumb.getWidth());
        }
        return width;
    }

    /** Height the handles need, that of the tallest. */
    public static float computeThumbSpacing(List<RangeThumb> thumbs) {
        float height = 0;
        for (RangeThumb thumb : thumbs) {
            height = Math.max(height, thumb.getHeight());
        }
        return height;
    }

    public int getType() {
        return type;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public double getPixel() {
        return pixel;
    }

    public void setPixel(double pixel) {
        this.pixel = pixel;
    }

    public double getOffset() {
        return offset;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }
}
