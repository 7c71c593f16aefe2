/*
 * Receives the result of one load-more page request and passes it to the main thread. Errors go to
 * LoadMoreFailureTask and successes to LoadMoreSuccessTask. Each task carries this callback, so it
 * can compare requestId with the listener's current one and can read nextOffset.
 */
package layout.common.recycleview;

import com.elrirel.data.MyHttpReturnValue;
import com.elrirel.data.TYJsonStatusRes;

import app.apprentice.UserDataLayer;

import app.util2.ThreadPools;

public class LoadMoreCallback implements UserDataLayer.ResultCallback<TYJsonStatusRes> {
    public final LoadMoreListener listener;
    public final long requestId;
    /**
     * This is the offset the requested page starts at. It becomes the list's offset only when the
     * page comes back non-empty.
     */
    public final int nextOffset;

    public LoadMoreCallback(LoadMoreListener loadMoreListener, long requestId, int nextOffset) {
        this.listener = loadMoreListener;
        this.requestId = requestId;
        this.nextOffset = nextOffset;
    }

    public void onError(TYJsonStatusRes res) {

        ThreadPools.postOnMain(new LoadMoreFailureTask(this,res));
    }

    public void onSuccess(TYJsonStatusRes res) {
        onResponse((MyHttpReturnValue) res);
    }

    public void onResponse(MyHttpReturnValue value) {

        ThreadPools.postOnMain(new LoadMoreSuccessTask(this,value));
    }
}
