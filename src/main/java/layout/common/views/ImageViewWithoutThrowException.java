/*
 * An ImageView whose onDraw wraps ImageView's drawing in a try block. Any Exception it throws is
 * logged through AppLogger under a fixed tag and goes no further up the draw call, so only that
 * frame's image drawing is lost. Errors that are not Exceptions still propagate.
 */
package layout.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.util2.AppLogger;

public class ImageViewWithoutThrowException extends ImageView{


    public ImageViewWithoutThrowException(Context context) {
        super(context);
    }

    public ImageViewWithoutThrowException(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewWithoutThrowException(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            AppLogger.logException("ImageViewWithoutException",e);
        }
    }
}
