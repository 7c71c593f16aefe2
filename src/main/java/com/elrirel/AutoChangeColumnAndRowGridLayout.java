/*
 * Grid layout that picks its column and row counts on each measure pass from its visible children.
 * The widest declared child width sets how many columns fit in the offered width, and the visible
 * count then sets the rows, before the normal GridLayout measurement runs.
 */
package com.elrirel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;

public class AutoChangeColumnAndRowGridLayout extends GridLayout {

    public AutoChangeColumnAndRowGridLayout(Context context) {
        super(context);
    }

    public AutoChangeColumnAndRowGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoChangeColumnAndRowGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = this.getChildCount();
        // Starts at -1, so MATCH_PARENT (-1) and WRAP_CONTENT (-2) widths never win; if no child
        // has a fixed positive width, the counts stay as they were.
        int maxItemWidth = -1;
        int visibleCount = 0;

        for (int index = 0; index < childCount; ++index) {
            View child = this.getChildAt(index);
            int visibility = child.getVisibility();
            if (visibility == View.VISIBLE) {
                ++visibleCount;
                int itemWidth = child.getLayoutParams().width;
                if (itemWidth > maxItemWidth) {
                    maxItemWidth = itemWidth;
                }
            }
        }

        int mainWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (maxItemWidth > 0) {
            // Example: 1080 px wide with 300 px items gives 3 columns; a width under 300 still
            // gives 1 column.
            int columnCount = Math.max(1, mainWidth / maxItemWidth);
            this.setColumnCount(columnCount);
            if (columnCount > 0) {
                // Ceiling division: 7 visible children in 3 columns gives (7 + 2) / 3 = 3 rows.
                int rowCount = (visibleCount + columnCount - 1) / columnCount;
                this.setRowCount(rowCount);
            }
        }

        // Runs after the counts are set, so the parent measures with the new grid shape.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
