package com.elrirel;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Scroll listener that asks for more items when a list comes to rest near its end. onScrolled
 * records the last visible adapter position for linear, grid or staggered layouts.
 * onScrollStateChanged compares that position with the item count once scrolling turns idle. The
 * layout manager kind is detected on the first scroll and then kept for the listener's lifetime.
 */
public class OnRcvScrollListener extends RecyclerView.OnScrollListener {

    public String className = getClass().getSimpleName();
    public enum LAYOUT_MANAGER_TYPE {
        LINEAR,
        GRID,
        STAGGERED_GRID;

        public static LAYOUT_MANAGER_TYPE[] all() {
            return new LAYOUT_MANAGER_TYPE[]{ LINEAR, GRID, STAGGERED_GRID };
        }
    }

    public LAYOUT_MANAGER_TYPE layoutManagerType;
    /**
     * Per-span positions for staggered grids, sized to the span count on first use and then
     * reused.
     */
    public int[] lastPositions;
    /**
     * Updated only by onScrolled, so it is 0 before any scroll.
     */
    public int lastVisiblePosition;
    public int scrollState = RecyclerView.SCROLL_STATE_IDLE;

    public OnLoadMoreListener loadMoreListener;

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Expects a non-empty array; the first element seeds the maximum.
     */
    public final int findMax(int[] lastPositions) {
        int max = lastPositions[0];
        for (int value : lastPositions) {
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    public void notifyLoadMore() {
        if(loadMoreListener != null)
            loadMoreListener.onLoadMore();
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreList) {
        loadMoreListener = loadMoreList;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        scrollState = newState;

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();

        // load more once scrolling stops past two thirds of the items
        if (visibleItemCount > 0 && scrollState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition >= totalItemCount * 2 / 3) {
            notifyLoadMore();
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        // Checked only while unset, so an unsupported manager throws on the first scroll.
        if (layoutManagerType == null) {
            if (layoutManager instanceof LinearLayoutManager) {
                layoutManagerType = LAYOUT_MANAGER_TYPE.LINEAR;
            } else if (layoutManager instanceof GridLayoutManager) {
                layoutManagerType = LAYOUT_MANAGER_TYPE.GRID;
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                layoutManagerType = LAYOUT_MANAGER_TYPE.STAGGERED_GRID;
            } else {
                throw new RuntimeException(
                        "Unsupported LayoutManager used. Valid ones are LinearLayoutManager, GridLayoutManager and StaggeredGridLayoutManager");
            }
        }

        switch (layoutManagerType) {
            case LINEAR:
                LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
                lastVisiblePosition = llm.findLastVisibleItemPosition();
                break;
            case GRID:
                GridLayoutManager glm = (GridLayoutManager) layoutManager;
                lastVisiblePosition = glm.findLastVisibleItemPosition();
                break;
            case STAGGERED_GRID:
                StaggeredGridLayoutManager sglm = (StaggeredGridLayoutManager) layoutManager;
                if(lastPositions == null)
                    lastPositions = new int[sglm.getSpanCount()];
                // Fills the array with each span's last visible position, and the largest one is
                // taken as the overall last position.
                sglm.findLastVisibleItemPositions(lastPositions);
                lastVisiblePosition = findMax(lastPositions);
                break;
        }
    }
}
