/*
 * Applies a refresh result on the main thread when it is still the latest request. The list is
 * replaced by the page, offset returns to 0, and has-more follows whether the page had items. If
 * it had items, a pre-draw check is scheduled to see whether another page should load.
 */
package layout.common.recycleview;

import com.elrirel.data.MyHttpReturnValue;

import java.util.List;

public class RefreshSuccessTask implements Runnable{
    public final RefreshCallback callback;
    public final MyHttpReturnValue value;

    public RefreshSuccessTask(RefreshCallback refreshCallback, MyHttpReturnValue myHttpReturnValue) {
        this.callback =refreshCallback;
        this.value =myHttpReturnValue;
    }

    @Override
    public void run() {
        if(callback.requestId==callback.listener.requestId)
        {
            // A null page clears the list and leaves has-more false.
            callback.listener.list.updateData(0,(List)value.value);
            callback.listener.list.offset =0;
            callback.listener.list.pullView.setHasMore(value.value!=null &&!((List)value.value).isEmpty());
            callback.listener.list.pullView.setPullLoadMoreCompleted();
            if(callback.listener.list.pullView.isHasMore()){
                LoadMoreListener.triggerDraw(callback.listener, callback.requestId);
            }
        }
    }

}
