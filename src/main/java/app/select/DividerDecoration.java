/*
 * Draws a line after each item of a linear RecyclerView and reserves room for it. The constructor
 * fixes the orientation and loads the theme's list divider drawable. getItemOffsets then adds
 * dividerSize after every item. onDraw picks drawVertical or drawHorizontal, which place the line
 * in that reserved gap. The drawable and the optional paint fill the same rectangle, so either,
 * both or neither may show; set dividerSize and paint before the list is laid out.
 */
package app.select;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DividerDecoration extends RecyclerView.ItemDecoration {
    /**
     * Holds one attribute only, so the drawable is read at index 0.
     */
    public static final int[] DIVIDER_ATTRS = {android.R.attr.listDivider};
    public Drawable divider;
    public int orientation;
    /**
     * Thickness in pixels, used both for the space reserved and for the drawn line; the drawable's
     * own size plays no part.
     */
    public int dividerSize = 2;
    /**
     * Null unless the caller sets it; when set, a solid rectangle is drawn over the drawable in
     * the same bounds.
     */
    public Paint paint;

    public DividerDecoration(Context context, int orientation) {
        // Only the two LinearLayoutManager orientations are accepted; any other value throws
        // before anything is stored.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("请输入正确的参数！");
        }
        this.orientation = orientation;
        final TypedArray ta = context.obtainStyledAttributes(DIVIDER_ATTRS);
        // Null when the theme defines no list divider; the draw methods then rely on paint alone.
        this.divider = ta.getDrawable(0);
        ta.recycle();
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        // Lines span the list's width inside its left and right padding.
        int left = parent.getPaddingLeft();
        int right = parent.getMeasuredWidth() - parent.getPaddingRight();
        final int childSize = parent.getChildCount();
        for (int i = 0; i < childSize; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line starts just past the child's bottom margin, inside the gap getItemOffsets
            // reserved; for example bottom 300, margin 8 and size 2 give rows 308 to 310.
            int top = child.getBottom() + layoutParams.bottomMargin;
            int bottom = top + dividerSize;
            if (divider != null) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
            if (paint != null) {
                c.drawRect(left, top, right, bottom, paint);
            }
        }
    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {
        int top = parent.getPaddingTop();
        // Lines span the list's height inside its top and bottom padding.
        int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
        final int childSize = parent.getChildCount();
        for (int i = 0; i < childSize; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Same placement as the vertical case, turned sideways: the line begins after the
            // right margin and is dividerSize wide.
            int left = child.getRight() + layoutParams.rightMargin;
            int right = left + dividerSize;
            if (divider != null) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
            if (paint != null) {
                c.drawRect(left, top, right, bottom, paint);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Every item gets dividerSize of space after it: below in a vertical list, to the right in a
        // horizontal one.
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, dividerSize);
        } else {
            outRect.set(0, 0, dividerSize, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        // A vertical list gets lines under its rows, a horizontal one lines beside its items.
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

}
