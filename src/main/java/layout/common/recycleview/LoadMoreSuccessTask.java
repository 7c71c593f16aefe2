/*
 * Applies a load-more page on the main thread if its request is still the latest. A non-empty page
 * is appended and advances the list's offset. The footer's has-more state follows whether the page
 * had items, and when it did, a further page check is scheduled after the next draw.
 */
package layout.common.recycleview;

import com.elrirel.data.MyHttpReturnValue;

import java.util.List;

public class LoadMoreSuccessTask implements  Runnable{
    public final LoadMoreCallback callback;
    public final MyHttpReturnValue value;

    public LoadMoreSuccessTask(LoadMoreCallback loadMoreCallback, MyHttpReturnValue myHttpReturnValue) {
        this.callback =loadMoreCallback;
        this.value =myHttpReturnValue;
    }

    @Override
    public void run() {
        if(callback.requestId ==callback.listener.requestId)
        {
            // A null or empty page counts as the end, so nothing is appended and offset is left
            // unchanged.
            boolean more = value.value !=null && !((List)value.value).isEmpty();
            if(more)
            {
                callback.listener.list.updateData(callback.nextOffset,(List)value.value);
                callback.listener.list.offset =callback.nextOffset;
            }
            callback.listener.list.pullView.setHasMore(more);
            callback.listener.list.pullView.setPullLoadMoreCompleted();
            if(more){
                LoadMoreListener.triggerDraw(callback.listener,callback.requestId);
            }
        }
    }

}
