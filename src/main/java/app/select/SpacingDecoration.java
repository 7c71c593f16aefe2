/*
 * Adds fixed gaps between RecyclerView items: left is the horizontal gap and top the vertical gap.
 * getItemOffsets gives linear layouts, including horizontal grids, gaps around every item plus a
 * closing gap after the last one. Vertical grids and staggered grids instead get a left gap
 * between columns and a bottom gap under every row but the last, using getSpanCount and isLastRow.
 */
package app.select;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class SpacingDecoration  extends RecyclerView.ItemDecoration {
    public int left;
    public int top;

    public SpacingDecoration(int left, int top) {
        this.left = left;
        this.top = top;
    }

    public final int getSpanCount(RecyclerView parent) {
        // 列数
        int spanCount = -1;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager)
                    .getSpanCount();
        }
        return spanCount;
    }
    /**
     * 判断是否是最后一行
     */
    public final boolean isLastRow(RecyclerView parent, int pos, int spanCount, int childCount) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            // Drops the last row from the count, e.g. 10 items in 3 columns gives 9, so
            // positions 9 and above are the last row.
            childCount = childCount - ((childCount - 1) % spanCount + 1);
            if (pos >= childCount)
                return true;
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int orientation = ((StaggeredGridLayoutManager) layoutManager)
                    .getOrientation();
            // StaggeredGridLayoutManager 且纵向滚动
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                childCount = childCount - ((childCount - 1) % spanCount + 1);
                // 如果是最后一行，则不需要绘制底部
                if (pos >= childCount)
                    return true;
            } else
            // StaggeredGridLayoutManager 且横向滚动
            {
                // 如果是最后一行，则不需要绘制底部
                if ((pos + 1) % spanCount == 0) {
                    // With three spans, positions 2, 5 and 8 end a span group and count as last.
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // GridLayoutManager extends LinearLayoutManager, so only vertical grids are excluded here;
        // horizontal grids take the linear branch.
        if(parent.getLayoutManager() instanceof  LinearLayoutManager
                && !(parent.getLayoutManager() instanceof GridLayoutManager
                && ((GridLayoutManager) parent.getLayoutManager()).getOrientation() == GridLayoutManager.VERTICAL)){
            LinearLayoutManager lm = (LinearLayoutManager) parent.getLayoutManager();
            if(lm.getOrientation() == LinearLayoutManager.VERTICAL){
                // Only the last adapter position also gets a bottom gap; for example top 3 and
                // four rows give 3 px above each row and 3 px under the fourth.
                if(parent.getChildAdapterPosition(view) == lm.getItemCount() - 1){
                    outRect.bottom = top;
                }
                outRect.top = top;
                outRect.left = left;
                outRect.right = left;
            }else{
                // In a horizontal list the last item also gets a right gap, closing the row with
                // the same spacing as the left side.
                if(parent.getChildAdapterPosition(view) == lm.getItemCount() - 1){
                    outRect.right = left;
                }
                outRect.top = top;
                outRect.left = left;
                outRect.bottom = top;
            }
            // LinearLayoutManager is handled fully above; vertical grid layouts fall through.
            return;
        }
        int pos = parent.getChildLayoutPosition(view);
        int childCount = parent.getAdapter().getItemCount();
        int spanCount = getSpanCount(parent);
        // Items in the first column get no left gap; with three columns these are positions 0, 3
        // and 6.
        if (pos % spanCount != 0)
            outRect.left = left;
        // Every row except the last gets the vertical gap below it.
        if (!isLastRow(parent, pos, spanCount, childCount))
            outRect.bottom = top;
    }
}
