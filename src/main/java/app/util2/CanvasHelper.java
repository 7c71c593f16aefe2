/*
 * Draws a plus sign centred on (x, y); a size of 10 makes both strokes reach 5 on either side of
 * the centre.
 */
package app.util2;

import android.graphics.Canvas;
import android.graphics.Paint;

public class CanvasHelper {
    public static void drawCross(Canvas canvas, float x, float y, float size, Paint paint) {
        float s2 = size / 2;
        canvas.drawLine(x - s2, y, x + s2, y, paint);
        canvas.drawLine(x, y - s2, x, y + s2, paint);
    }
}
