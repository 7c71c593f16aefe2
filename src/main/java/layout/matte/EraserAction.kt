package layout.matte

import com.elrirel.utils.UserAction
import snapshots.BitmapSnapshot
import java.lang.ref.WeakReference

/**
 * Undo record of one eraser or restore stroke: [beforeMask] and [beforeResult] hold the mask and
 * the shown result from before the stroke, and the state after it is saved when the record is
 * made. [strokes] is the session's stroke list including this stroke.
 */
class EraserAction(
    private val beforeMask: BitmapSnapshot,
    private val beforeResult: BitmapSnapshot,
    private val stroke: BaseMatteMethodMenusUI.EraserStroke,
    private val strokes: List<BaseMatteMethodMenusUI.EraserStroke>,
    private val queueRef: WeakReference<ArrayList<BaseMatteMethodMenusUI.EraserStroke>>
) : UserAction() {
    private val afterMask = beforeMask.current()
    private val afterResult = beforeResult.current()

    override fun perform() {
        afterMask.restore()
        afterResult.restore()
        queueRef.get()?.let {
            it.clear()
            it.addAll(strokes)
        }
    }

    override fun undo() {
        beforeMask.restore()
        beforeResult.restore()
        queueRef.get()?.let {
            it.clear()
            it.addAll(strokes)
            it.remove(stroke)
        }
    }
}
