/*
 * Starts a refresh on the swipe gesture: it marks the view as refreshing and calls refresh, and
 * skips both while a refresh is already running.
 */
package pullrefresh;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

public class PullRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    public PullLoadMoreRecyclerView loadMoreView;

    public PullRefreshListener(PullLoadMoreRecyclerView loadMoreId) {
        this.loadMoreView = loadMoreId;
    }

    @Override
    public void onRefresh() {
        if (!loadMoreView.isRefresh()) {
            loadMoreView.setIsRefresh(true);
            loadMoreView.refresh();
        }
    }
}
