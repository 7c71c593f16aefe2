/*
 * Decides, on a pool thread, whether an item gets a preview image and starts the load. Only items
 * whose built filter is a CurveTimeEffect and not a ScaledTimeEffect, and whose preview address is
 * non-empty, are loaded. For any other item, for an item whose filter is not built yet, and after
 * cancellation, the callback is never called.
 */
package layout.ae.ui.special_effect;

import android.text.TextUtils;

import com.elrirel.mode.MyImageManage;

import callback.ResultCallback;

import app.util2.CancelToken;

public class PreviewLoadTask implements Runnable {

    public final EffectRegistry registry;
    public final CancelToken cancelToken;
    public final SpecialEffectItem item;
    public final ResultCallback callback;

    public PreviewLoadTask(EffectRegistry registry, CancelToken cancelToken, SpecialEffectItem item, ResultCallback callback) {
        this.registry = registry;
        this.cancelToken = cancelToken;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The token is checked only here, before any work starts.
        if (cancelToken.isCancelled()) {
            return;
        }
        if (!item.isGPUImageFilter()) {
            if (item.isTimeEffect()) {
                if (TextUtils.isEmpty(item.previewUrl)) {
                    return;
                }
                MyImageManage.getInstance().loadImageWithListener(item.previewUrl, CancelToken.DEFAULT, new PreviewLoadCallback(this));
                return;
            }
        }
    }
}
