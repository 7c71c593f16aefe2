/*
 * Result callback for the account-switch login flow: whatever result arrives, it reruns the page's
 * user-info refresh and forces a network reload of VIP status, both on the UI thread.
 */
package app.apprentice;

import com.elrirel.data.TYUserPublicInfo;

import callback.ResultCallback;

import app.util2.ThreadPools;

public class MasterRefreshCallback  implements ResultCallback<Boolean, TYUserPublicInfo> {
    public final MasterRefreshRunnable outer;

    public MasterRefreshCallback(MasterRefreshRunnable masterRefreshRunnable) {
            outer = masterRefreshRunnable;
    }


        @Override
    public void onResult(Boolean arg0, TYUserPublicInfo arg1) {

        ThreadPools.runOnUiThread(()->{
            outer.page.refreshAfterMasterChange();
            outer.page.loadVipStatus(true);
        });

    }
}
