/*
 * On the main thread, ends the loading state of a failed refresh. It then shows a short toast of
 * the loading-failed text, a colon and res.statusdesc, unless a newer request has replaced this
 * one.
 */
package layout.common.recycleview;

import android.widget.Toast;

import com.elrirel.R;
import com.elrirel.data.TYJsonStatusRes;

public class RefreshFailureTask implements  Runnable{
    public final RefreshCallback callback;
    public final TYJsonStatusRes res;

    public RefreshFailureTask(RefreshCallback refreshCallback, TYJsonStatusRes statusRes) {
        this.callback = refreshCallback;
        this.res = statusRes;
    }

    @Override
    public void run() {
        if(callback.requestId!=callback.listener.requestId)
        {
            return;
        }
        callback.listener.list.pullView.setPullLoadMoreCompleted();
        String msg =callback.listener.list.context.getString(R.string.loadingfailed)+": "+res.statusdesc;
        Toast.makeText(callback.listener.list.context,msg,Toast.LENGTH_SHORT).show();
    }

}
