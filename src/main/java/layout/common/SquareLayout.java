/*
 * Measures a LinearLayout as a square whose side is the width offered by the parent. It takes the
 * default size from the incoming specs, then passes the measured width to LinearLayout as an exact
 * spec for both axes. A 300-pixel-wide offer therefore yields a 300×300 layout with its children
 * measured inside it.
 */
package layout.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SquareLayout extends LinearLayout {
    public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {


        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);


        int tempWidth = getMeasuredWidth();
        int tempSpec = View.MeasureSpec.makeMeasureSpec(tempWidth, View.MeasureSpec.EXACTLY);


        super.onMeasure(tempSpec, tempSpec);

    }
}
