/*
 * Draws a Lottie shape group onto this view's canvas and redraws when setShapeGroup replaces it;
 * drawing errors are logged rather than thrown.
 */
package layout.ae.ui.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.airbnb.lottie.model.content.ShapeGroup;

import app.util2.AppLogger;

public class ShapeAddedItemView extends View {

    public Paint paint;
    public ShapeGroup shapeGroup;

    public ShapeAddedItemView(Context context, ShapeGroup shapeGroup) {
        super(context);
        this.shapeGroup = shapeGroup;

        paint = new Paint();
        paint.setColor(Color.BLACK);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Any exception from drawing is caught and logged under the drawshape tag, so a failing
        // shape does not propagate out of onDraw.
        try {
            if (shapeGroup != null) {
                shapeGroup.drawToBitmap(canvas, null);
            }
        } catch (Exception e) {
            AppLogger.error("drawshape", e);
        }
    }

    /**
     * Passing null leaves later draws empty; invalidate schedules onDraw with the new group.
     */
    public void setShapeGroup(ShapeGroup shapeGroup) {
        this.shapeGroup = shapeGroup;

        invalidate();
    }
}
