/*
 * Click handler that opens the VIP purchase page through the application's VipHost, passing the
 * activity and container id of the result fragment held by the given GoodsUpdateListener.
 */
package layout.aftereffects.ui.works;

import android.view.View;

import app.config.MakerHub;
import app.host.VipHost;

public class BuyVipClickListener implements View.OnClickListener {
    public final GoodsUpdateListener listener;

    public BuyVipClickListener(GoodsUpdateListener lis) {
        listener = lis;
    }

    @Override
    public void onClick(View view) {
        ((VipHost)MakerHub.getApplication()).provideBuyVip().showVipPage(listener.fragment.getActivity(), listener.fragment.containerId);
    }
}
