/*
 * Callback that ends editing on the given menus each time it runs, ignoring the bitmap.
 */
package layout.matte

import android.graphics.Bitmap
import app.callback.ActionCallback

class MenusCloseAction(private val menus: BaseMatteMethodMenusUI) :ActionCallback<Bitmap> {
    override fun doAction(value: Bitmap?) {
        menus.finishEditing();
    }
}
