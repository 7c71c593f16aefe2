/*
 * Draws one mask's thumbnail by handing the canvas, mask and a black paint to the owning Lottie
 * layer, and redraws when setmMask swaps the mask.
 */
package layout.ae.ui.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.airbnb.lottie.model.content.Mask;
import com.airbnb.lottie.model.layer.Layer;

import debug.DebugLog;

//绘制已经添加的蒙版
public class MaskAddedItemView extends View {

    public Paint paint;
    public Mask mask;
    public Layer layer;

    public MaskAddedItemView(Context context, Mask mask, Layer layer) {
        super(context);
        this.mask = mask;
        this.layer = layer;

        paint = new Paint();
        paint.setColor(Color.BLACK);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Both are needed for drawing; if either is null, only the default background shows.
        if (layer != null && mask != null) {
            layer.drawMaskThumbnail(canvas, mask, paint);
        }
        DebugLog.d("", "");
    }

    /**
     * invalidate schedules onDraw so that the new mask's thumbnail replaces the old one, while the
     * layer stays the same.
     */
    public void setmMask(Mask mask) {
        this.mask = mask;

        invalidate();
    }
}
