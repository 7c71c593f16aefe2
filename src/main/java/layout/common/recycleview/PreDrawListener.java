/*
 * Runs once before the next draw of the recycler view, if the request that scheduled it is still
 * the latest. It then asks the view to load another page when the list has items and
 * PullLoadScrollListener.canLoadMore reports room. Repeated through the success tasks, this keeps
 * paging while that check holds.
 */
package layout.common.recycleview;

import android.view.ViewTreeObserver;

import pullrefresh.PullLoadScrollListener;

public class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final LoadMoreListener listener;
    public final ViewTreeObserver observer;
    public final long id;

    public PreDrawListener(LoadMoreListener loadMoreListener, ViewTreeObserver viewTreeObserver, long requestId) {
        listener = loadMoreListener;
        observer = viewTreeObserver;
        id=requestId;
    }

    @Override
    public boolean onPreDraw() {
        if (observer.isAlive()) {
            // The listener is removed at once so the check happens a single time. A dead observer
            // can no longer accept removals, hence the isAlive guard.
            observer.removeOnPreDrawListener(this);
        }
        long expectedId = id;
        LoadMoreListener owner =listener;
        if (expectedId != owner.requestId || !owner.list.pullView.getPushRefreshEnable() || !owner.list.pullView.getRecyclerView().isShown() || owner.list.pullView.getRecyclerView().getHeight() <= 0) {
            // The check is skipped for a stale id, disabled load-more, a hidden view or zero
            // height. Returning true lets the draw go on.
            return true;
        }
        if (!owner.list.items.isEmpty() && PullLoadScrollListener.canLoadMore(owner.list.pullView.getRecyclerView())) {
            owner.list.pullView.loadMore();
        }
        return true;
    }
}
