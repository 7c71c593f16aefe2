/*
 * Callback that ends editing on the menus when its bitmap arrives, unless the cancel token reports
 * cancellation first; the bitmap is ignored.
 */
package layout.matte

import android.graphics.Bitmap
import app.util2.CancelToken
import app.callback.ActionCallback

class ConditionalMenusResetAction(private val cancelToken: CancelToken, private val menus: BaseMatteMethodMenusUI) :ActionCallback<Bitmap> {
    override fun doAction(value: Bitmap?) {
        if (!cancelToken.checkCancelled()) {
            menus.finishEditing();
        }
    }
}
