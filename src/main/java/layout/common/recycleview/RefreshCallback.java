/*
 * Receives the result of a refresh request and posts it to the main thread: an error goes to
 * RefreshFailureTask and a success to RefreshSuccessTask. requestId is the listener's counter
 * value when the refresh began, and those tasks use it to drop stale results.
 */
package layout.common.recycleview;

import com.elrirel.data.MyHttpReturnValue;
import com.elrirel.data.TYJsonStatusRes;

import app.apprentice.UserDataLayer;

import app.util2.ThreadPools;

public class RefreshCallback implements UserDataLayer.ResultCallback<TYJsonStatusRes> {
    public final LoadMoreListener listener;
    public final long requestId;

    public RefreshCallback(LoadMoreListener loadMoreListener, long requestId) {
        this.listener = loadMoreListener;
        this.requestId = requestId;
    }

    public void onError(TYJsonStatusRes res) {

        ThreadPools.postOnMain(new RefreshFailureTask(this,res));
    }

    public void onSuccess(TYJsonStatusRes res) {
        onResponse((MyHttpReturnValue) res);
    }

    public void onResponse(MyHttpReturnValue value) {
        ThreadPools.postOnMain(new RefreshSuccessTask(this, value));
    }
}
