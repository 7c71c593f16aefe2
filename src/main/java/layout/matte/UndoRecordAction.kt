/*
 * Callback that ends editing, then records an eraser undo step that pairs the old mask and result
 * with the stroke and a copy of the one-time eraser queue.
 */
package layout.matte

import android.graphics.Bitmap
import app.callback.ActionCallback
import java.lang.ref.WeakReference

class UndoRecordAction(private val menus: BaseMatteMethodMenusUI, private val stroke: BaseMatteMethodMenusUI.EraserStroke) :ActionCallback<Bitmap> {
    override fun doAction(value: Bitmap?) {
        menus.finishEditing();
        //生成撤销记录。
        val oldMask = menus.oldMaskForEraser!!;
        val oldResult = menus.oldResultForEraser!!;

        val stroke = stroke
        // The copy keeps the recorded list fixed, while the weak reference still points at the
        // live queue.
        val statsList = ArrayList(menus.onetimeEraserQueue)
        val queueRef = WeakReference(menus.onetimeEraserQueue);
        val action = layout.matte.EraserAction(oldMask, oldResult, stroke, statsList, queueRef)
        menus.undoManager.add(action);
    }
}
