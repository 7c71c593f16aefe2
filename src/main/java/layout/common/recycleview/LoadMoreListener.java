/*
 * Handles the refresh and load-more gestures for a MyLoadItemList. Each gesture raises requestId
 * and passes the new value into its callback, so only the response to the latest request is
 * applied. The result tasks call triggerDraw to check, after the next draw, whether another page
 * should load.
 */
package layout.common.recycleview;

import android.view.ViewTreeObserver;

import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

public class LoadMoreListener implements PullLoadMoreRecyclerView.PullLoadMoreListener {
    public final MyLoadItemList list;
    /**
     * Holds the id of the latest request. It starts at 0 and each gesture raises it by one. The
     * result tasks and PreDrawListener compare against it to drop stale work.
     */
    public long requestId;

    public LoadMoreListener(MyLoadItemList myLoadItemList) {
        this.list = myLoadItemList;
        this.requestId = 0L;
    }

    public static void triggerDraw(LoadMoreListener loadMoreListener, long id) {
        loadMoreListener.scheduleLoadCheck(id);
    }

    @Override
    public void onLoadMore() {
        MyLoadItemList myLoadItemList = this.list;
        int currentOffset = myLoadItemList.offset;
        int size = myLoadItemList.pageSize;
        // Example: offset 20 with pageSize 20 asks for the page at 40. The list's offset moves
        // only after that page arrives non-empty.
        int nextOffset = currentOffset + size;
        long id = this.requestId + 1;
        this.requestId = id;
        myLoadItemList.callback.requestPage(false, nextOffset, size, new LoadMoreCallback(this, id, nextOffset));
    }

    @Override
    public void onRefresh() {
        long id = this.requestId + 1;
        this.requestId = id;
        MyLoadItemList myLoadItemList = this.list;
        // A refresh always restarts at offset 0. Because it takes a new id, any load-more still in
        // flight becomes stale.
        myLoadItemList.callback.requestPage(true, 0, myLoadItemList.pageSize, new RefreshCallback(this, id));
    }

    // Checks once after the next draw whether another page should be loaded.
    public final void scheduleLoadCheck(long id) {
        ViewTreeObserver viewTreeObserver = this.list.pullView.getRecyclerView().getViewTreeObserver();
        viewTreeObserver.addOnPreDrawListener(new PreDrawListener(this, viewTreeObserver, id));
        // invalidate forces a draw, so the pre-draw listener fires even when nothing else changes.
        this.list.pullView.getRecyclerView().invalidate();
    }
}
