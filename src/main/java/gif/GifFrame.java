package gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.elrirel.gifmaker.MyDrawableResourceType;

import render.ModelContext;

/**
 * A still drawable as a resource of a MyGifMaker output: it shows the same picture for the whole
 * output, drawn into its bounds, optionally through a matrix and a colour filter.
 */
public class GifFrame extends ModelContext {
    public final Drawable drawable;
    public final Matrix matrix;
    public final ColorFilter colorFilter;
    public final Rect bounds;

    public GifFrame(Drawable drawable, int drawOrder, Matrix matrix, ColorFilter colorFilter, Rect bounds) {
        this.drawable = drawable;
        this.drawOrder = drawOrder;
        this.matrix = matrix;
        this.colorFilter = colorFilter;
        this.bounds = bounds;
        this.resourceType = MyDrawableResourceType.Bitmap;
    }

    /** A still picture has one frame. */
    @Override
    public int getFrameIndexAt(int timeMs) {
        return 0;
    }

    @Override
    public void draw(int frameIndex, float timeMs, Bitmap frameBitmap, Canvas canvas) {
        int save = canvas.save();
        if (matrix != null) {
            canvas.concat(matrix);
        }
        drawable.setBounds(bounds);
        if (colorFilter != null) {
            drawable.setColorFilter(colorFilter);
        }
        drawable.draw(canvas);
        canvas.restoreToCount(save);
    }
}
