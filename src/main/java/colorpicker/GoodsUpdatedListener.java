/*
 * Observer that, on any named notification, re-checks membership and updates the fragment's
 * remove-watermark button: members have it hidden, non-members get a BuyVipClickListener bound to
 * this observer's fragment.
 */
package colorpicker;

import android.view.View;

import java.util.Map;

import analytics.NotificationCenter;

import app.apprentice.UserDataLayer;
import app.util2.ThreadPools;

public class GoodsUpdatedListener implements NotificationCenter.NamedObserver {
    public final ItemDetailFragment fragment;
    public GoodsUpdatedListener(ItemDetailFragment fragment){
        this.fragment =fragment;
    }
    @Override
    public void onNotification(String name, Map<String, Object> userInfo) {
        // View changes are posted to the UI thread whatever thread delivered the notification.
        ThreadPools.runOnUiThread(() -> {
            if(UserDataLayer.hasMembership()){
                //更新UI状态
                fragment.removeWatermarkButton.setVisibility(View.GONE);
            }else{
                fragment.removeWatermarkButton.setOnClickListener(new BuyVipClickListener(this));
            }
        });
    }
}
