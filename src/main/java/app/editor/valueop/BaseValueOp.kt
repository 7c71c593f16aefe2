package app.editor.valueop

import app.util2.AppUtils
import callbacks.EditorView
import com.airbnb.lottie.persist.AEVariable

/**
 * Common part of the numeric value operations: the editor they work in, the drag distance that
 * moves the value one step, and stepping a value by its step within its range. partialIndex picks
 * one part of a value with several (a point's x, y, z); stepping moves every part by the step of
 * part 0, as AEVariable adds one offset to all of them.
 */
abstract class BaseValueOp(val workspace: EditorView) : EditValueOp {

    /** Drag distance, in dp, that moves the value by one step. */
    private var floatWidth = 4

    fun setFloatWidth(width: Int) {
        floatWidth = width
    }

    override fun getFloatWidth(): Int {
        return AppUtils.scaleByDensity(floatWidth)
    }

    abstract fun getStep(partialIndex: Int): Float

    abstract fun getMinValue(partialIndex: Int): Float

    abstract fun getMaxValue(partialIndex: Int): Float

    /** speed counts steps, so a drag of twice the distance moves twice as far. */
    override fun incrementValue(cur: AEVariable, speed: Float): AEVariable {
        return cur.plus(getStep(0) * speed).clamp(getMinValue(0), getMaxValue(0))
    }

    override fun decrementValue(cur: AEVariable, speed: Float): AEVariable {
        return cur.minus(getStep(0) * speed).clamp(getMinValue(0), getMaxValue(0))
    }
}
