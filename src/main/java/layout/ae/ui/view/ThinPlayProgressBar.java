/*
 * Draws a thin bar: a translucent background over the whole view, plus a coloured band from the
 * left edge whose width is progress times the view width. setProgress clamps its input to 0..1 and
 * redraws only when the value changes.
 */
package layout.ae.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.elrirel.R;

//播放进度条
public class ThinPlayProgressBar extends View {
    public Paint backgroundPaint = new Paint();
    public Paint progressPaint = new Paint();
    public float progress = 0F;

    public ThinPlayProgressBar(Context context) {
        this(context, null);
    }

    public ThinPlayProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThinPlayProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        backgroundPaint.setColor(0x33ffffff);
        progressPaint.setColor(getResources().getColor(R.color.yancy_bluea200));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        canvas.drawRect(0, 0, w, h, backgroundPaint);
        // Progress 0.25 on a 400 px wide view fills 0 to 100 px.
        canvas.drawRect(0, 0, w * progress, h, progressPaint);
    }

    public void setProgress(float percent) {
        if (percent < 0) {
            percent = 0;
        }
        if (percent > 1) {
            percent = 1;
        }
        // Clamping happens first, so 1.5 becomes 1 and repeated calls past the end cause no
        // redraw.
        if (percent == this.progress) {
            return;
        }
        this.progress = percent;
        invalidate();
    }
}
