/*
 * Notification observer tied to a WorksResultFragment: it hides that fragment's remove-watermark
 * button once the user has a membership, and otherwise points the button's click at the VIP
 * purchase page.
 */
package layout.aftereffects.ui.works;

import android.view.View;

import java.util.Map;

import app.apprentice.UserDataLayer;
import analytics.NotificationCenter;
import app.util2.ThreadPools;

public class GoodsUpdateListener implements NotificationCenter.NamedObserver {
    public final WorksResultFragment fragment;

    public GoodsUpdateListener(WorksResultFragment f) {
        fragment = f;
    }

    @Override
    public void onNotification(String name, Map<String, Object> params) {
        // Work is posted to the UI thread because it touches a view.
        ThreadPools.runOnUiThread(()->{
            if (!UserDataLayer.hasMembership()) {
                // Only the click handler changes here; the button's visibility is left as it was.
                fragment.removeWatermarkButton.setOnClickListener(new BuyVipClickListener(GoodsUpdateListener.this));
            } else {
                fragment.removeWatermarkButton.setVisibility(View.GONE);
            }
        });
    }
}
