/*
 * Shrinks a TextView's text size until its current text, measured as one line, fits the width left
 * after horizontal padding. The size in effect when the view is built is saved as
 * originalTextSize, and every fit starts again from that size. Measuring, size changes and text
 * changes each trigger a fit, so text can grow back to the original size but never beyond it.
 * Measuring uses a TextPaint copied from the view's paint, so the view's own paint changes only
 * through setTextSize.
 */
package layout.common.textview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

@SuppressLint("AppCompatCustomView")
public class FontFitTextView extends TextView {
    public int minTextSize=8;
    public float originalTextSize;

    public FontFitTextView(Context context) {
        super(context);
        saveOriginalTextSize();
    }

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        saveOriginalTextSize();
    }
    /**
     * Constructors call this after super, so originalTextSize holds the size taken from XML
     * attributes or the default, in px as getTextSize returns it.
     */
    public final void saveOriginalTextSize(){
        originalTextSize=getTextSize();
    }

    public FontFitTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr){
        super(context,attrs,defStyleAttr);
        saveOriginalTextSize();
    }
    public TextPaint paint;
    /**
     * Every size here is in px: originalTextSize comes from getTextSize, and each setTextSize call
     * passes COMPLEX_UNIT_PX. An empty text or a width of 0 or less leaves the current size
     * unchanged.
     */
    public final void fitTextToWidth(String text, int width){
        paint=new TextPaint();
        paint.set(getPaint());
        if(width<=0||text.isEmpty())
            return;
        // When the original size is already within 1px of minTextSize, there is nothing to
        // shrink, so fitting is skipped.
        if(Math.abs(originalTextSize-minTextSize)<=1.0f)//原始字体是否已是最小字体
            return;
        // The padding is taken off first; if 2px or less remain, the current size is kept.
        int textWidth = width-getPaddingLeft()-getPaddingRight();
        if(textWidth<=2)
            return ;
        paint.set(getPaint());
        paint.setTextSize(originalTextSize);
        float measureSize=paint.measureText(text);
        // If the text fits at the original size, that size is set again, which undoes any earlier
        // shrink.
        if (measureSize<=textWidth) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
            return;
        }
        // binary search for the largest size whose text still fits
        float min = 8.0f;
        float max = this.originalTextSize;
        float mid = (min + max) / 2.0f;
        // Bisects between 8 and the original size until the range is 0.5px or less. A mid that
        // measures at least textWidth becomes max; otherwise it becomes min, so min is always a
        // size that measured narrower, or the starting 8. Example: original 20, text fits below
        // 13.4: mid 14 gives max 14, 11 gives min 11, 12.5 gives min 12.5, 13.25 gives min 13.25,
        // 13.625 gives max 13.625, the gap is 0.375, and 13.25 is set.
        while (max-min>0.5f&&max>min) {
            paint.setTextSize(mid);
            float realWidth=paint.measureText(text);//获取文字绘制的实际区域，单位为px
            if (realWidth >=textWidth) {
                max = mid;
            } else {
                min=mid;
            }
            mid = (min + max) / 2.0f;
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, min);
    }
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The fit runs before super.onMeasure, so TextView measures with the adjusted size.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        final String text = getText().toString();
        fitTextToWidth(text, width);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w == oldw && h == oldh) {//如果大小没有改变，则不用重设置大小
            return;
        }
        final String text = getText().toString();
        fitTextToWidth(text ,w);
    }
    @Override
    public void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        // The fit uses the current width. Before the first layout getWidth is 0, so nothing
        // changes until onMeasure or onSizeChanged runs.
        fitTextToWidth(text.toString(),getWidth());
    }
}
