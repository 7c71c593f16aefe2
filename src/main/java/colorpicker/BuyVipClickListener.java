/*
 * Click handler that opens the VIP purchase page from the application's VipHost, using the
 * activity and container id of the fragment held by the given GoodsUpdatedListener.
 */
package colorpicker;

import android.view.View;

import app.config.MakerHub;
import app.host.VipHost;

public class BuyVipClickListener implements View.OnClickListener{
    public final GoodsUpdatedListener listener;
    public BuyVipClickListener(GoodsUpdatedListener listener){
        this.listener = listener;
    }
    @Override
    public void onClick(View v) {
        VipHost application = (VipHost) MakerHub.getApplication();
        application.provideBuyVip().showVipPage(listener.fragment.getActivity(), listener.fragment.containerId);

    }
}
