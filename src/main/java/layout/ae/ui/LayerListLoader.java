/*
 * Callback whose a() switches to the UI thread and asks its EditOperateItemLayout to rebuild the
 * layer list, unless the owner is already destroyed.
 */
package layout.ae.ui;

import com.airbnb.lottie.LottieComposition;

import app.util2.ThreadPools;

public class LayerListLoader implements LottieComposition.r_2 {
    public final EditOperateItemLayout owner;

    public LayerListLoader(EditOperateItemLayout aeme) {
        owner = aeme;
    }

    @Override
    public void a() {
        ThreadPools.runOnUiThread(() -> {
            // The check runs on the UI thread at execution time, so a destroy that lands after
            // posting still skips setLayerList.
            if (owner.destroyed)
                return;
            owner.setLayerList();
        });
    }
}
