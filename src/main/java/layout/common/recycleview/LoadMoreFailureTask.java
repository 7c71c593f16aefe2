/*
 * Reports a failed load-more request on the main thread. It ends the footer's loading state and
 * shows a short toast made of the loading-failed text followed by res.toString().
 */
package layout.common.recycleview;

import android.widget.Toast;

import com.elrirel.R;
import com.elrirel.data.TYJsonStatusRes;

public class LoadMoreFailureTask implements  Runnable{
    public final LoadMoreCallback callback;
    public final TYJsonStatusRes res;

    public LoadMoreFailureTask(LoadMoreCallback loadMoreCallback, TYJsonStatusRes statusRes) {
        this.callback = loadMoreCallback;
        this.res = statusRes;
    }

    @Override
    public void run() {
        // A newer load or refresh has raised the listener's id, so this failure is stale and must
        // leave the view alone.
        if(callback.requestId!=callback.listener.requestId)
        {
            return;
        }
        callback.listener.list.pullView.setPullLoadMoreCompleted();
        String msg =callback.listener.list.context.getString(R.string.loadingfailed)+res.toString();
        Toast.makeText(callback.listener.list.context,msg,Toast.LENGTH_SHORT).show();
    }

}
