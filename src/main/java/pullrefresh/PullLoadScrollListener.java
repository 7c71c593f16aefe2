/*
 * Scroll listener that drives pull-to-refresh and load-more for a PullLoadMoreRecyclerView. On
 * each scroll it allows the swipe refresh only while the list is at its top. It starts loadMore
 * only when loading more is enabled, no refresh or load is running, more data is available, the
 * list has items, canLoadMore finds the end reached, and the scroll moves forward.
 */
package pullrefresh;

import android.view.View;

import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

public class PullLoadScrollListener extends RecyclerView.OnScrollListener {

    public PullLoadMoreRecyclerView loadMoreView;

    public PullLoadScrollListener(PullLoadMoreRecyclerView loadMoreId) {
        this.loadMoreView = loadMoreId;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (null != layoutManager) {
            int itemCount = layoutManager.getItemCount();
            // canScrollVertically(-1) is false only at the top, so swipe refresh is enabled only
            // there and only if pull refresh is enabled.
            loadMoreView.setSwipeRefreshEnable(loadMoreView.getPullRefreshEnable() && !recyclerView.canScrollVertically(-1));

            if (loadMoreView.getPushRefreshEnable()
                    && !loadMoreView.isRefresh()
                    && loadMoreView.isHasMore()
                    && itemCount > 0
                    && canLoadMore(recyclerView)
                    && !loadMoreView.isLoadMore()) {
                // Only a rightward or downward move starts a load, so scrolling back while at the
                // end does not.
                if (dx > 0 || dy > 0) {
                    loadMoreView.loadMore();
                }
            }
        }
    }

    /**
     * RecyclerView 是否可以继续上拉加载更多
     */
    public static boolean canLoadMore(RecyclerView recyclerView) {
        // A null layout manager or zero items returns false. For a vertical, non-reversed
        // staggered grid, the end counts as reached only if the last item is laid out and no
        // child's decorated bottom reaches past the bottom padding. Every other layout manager is
        // at the end when it cannot scroll further down or right.
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        if (layoutManager != null && layoutManager.getItemCount() != 0) {
            if (layoutManager instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager staggeredLayoutManager = (StaggeredGridLayoutManager) layoutManager;
                if (staggeredLayoutManager.getOrientation() == StaggeredGridLayoutManager.VERTICAL
                        && !staggeredLayoutManager.getReverseLayout()) {
                    View lastVisibleView = layoutManager.findViewByPosition(layoutManager.getItemCount() - 1);
                    if (lastVisibleView == null) {
                        return false;
                    }
                    OrientationHelper helper = OrientationHelper.createVerticalHelper(layoutManager);
                    for (int i = 0; i < layoutManager.getChildCount(); ++i) {
                        if (helper.getDecoratedEnd(layoutManager.getChildAt(i)) > helper.getEndAfterPadding()) {
                            return false;
                        }
                    }
                    return layoutManager.getChildCount() > 0;
                }
            }
            return !recyclerView.canScrollVertically(1) && !recyclerView.canScrollHorizontally(1);
        } else {
            return false;
        }
    }
}
