/*
 * Dims the whole view and draws a translucent white circle of radius pixels at its center;
 * setRadius changes the radius and requests a redraw.
 */
package layout.maker.gifedit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class MyCircleView extends View {
    public int radius;

    public MyCircleView(Context context) {
        super(context);
        setBackgroundColor(Color.argb(80, 0, 0, 0));
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth() / 2;
        int h = getHeight() / 2;
        Paint paint = new Paint();
        paint.setColor(Color.argb(180, 255, 255, 255));
        paint.setAntiAlias(true);
        canvas.drawCircle(w, h, radius, paint);
    }

    /**
     * Callers should resize the circle through this method, because it calls invalidate() so the
     * new radius is drawn.
     */
    public void setRadius(int radius) {
        this.radius = radius;
        invalidate();
    }
}
