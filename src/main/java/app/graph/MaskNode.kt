/*
 * Keeps a scene node's list of mask items and marks the node with MASK_BIT when that list is
 * replaced by a different one. MaskItem holds values, and its equals compares every field, so
 * setItems can test the incoming list against the stored one by value. When the lists differ, the
 * stored list is cleared and refilled; otherwise it is left untouched. In both cases a log line is
 * written only while GlobalFlags.enabled is set. Each node takes a fresh id from nextId().
 */
package app.graph

import android.graphics.Matrix
import android.graphics.PointF
import app.util2.AppLogger
import app.util2.GlobalFlags
import com.airbnb.lottie.model.content.IShapeData
import com.airbnb.lottie.model.content.Mask

open class MaskNode(name: String) : SceneNode(nextId(), name) {
    /**
     * Callers read this as the current mask list; replace it through setItems so the state bit is
     * set along with the change.
     */
    val items = ArrayList<MaskItem>()
    fun isEmpty(): Boolean {
        return items.isEmpty()
    }

    class MaskItem(
        val maskId: Long,
        val maskMode: Mask.MaskMode,
        val maskOp: Int,
        val transform: Matrix,
        val extension: Float,
        val alpha: Float,
        val feather: PointF,
        val shape: IShapeData?,
        val resId: Long?,
        val curResTime: Long?
    ) {
        /**
         * Two items are equal only when all ten fields match; transform and feather rely on the
         * equals of Matrix and PointF, and shape relies on whatever equals its implementation has.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass != javaClass) return false

            other as MaskItem

            if (maskOp != other.maskOp) return false
            if (maskId != other.maskId) return false
            if (maskMode != other.maskMode) return false
            if (transform != other.transform) return false
            if (extension != other.extension) return false
            if (alpha != other.alpha) return false
            if (feather != other.feather) return false
            if (shape != other.shape) return false
            if (resId != other.resId) return false
            if (curResTime != other.curResTime) return false

            return true
        }

        /**
         * Combines every field except maskOp with the usual 31 multiplier; leaving out a field
         * still gives equal items equal hashes, because equals checks that field anyway.
         */
        override fun hashCode(): Int {
            var result = maskId.hashCode()
            result = 31 * result + maskMode.hashCode()
            result = 31 * result + transform.hashCode()
            result = 31 * result + extension.hashCode()
            result = 31 * result + alpha.hashCode()
            result = 31 * result + feather.hashCode()
            result = 31 * result + (shape?.hashCode() ?: 0)
            result = 31 * result + (resId?.hashCode() ?: 0)
            result = 31 * result + (curResTime?.hashCode() ?: 0)
            return result
        }
    }

    open fun setItems(mis: List<MaskItem>) {
        // The lists count as changed when the counts differ or some incoming item has no equal
        // item in the stored list. Order is not checked, so [A, B] against a stored [B, A] counts
        // as the same and sets no state.
        if (mis.size != items.size || mis.any { mi -> items.none { it == mi } }) {
            if (GlobalFlags.enabled) {
                AppLogger.error(MaskNodeTag.TAG, "mask items are changed")
            }
            // Only this branch sets MASK_BIT, so an unchanged list leaves the node's state as it
            // was.
            setState(NodeStates.MASK_BIT)
            items.clear()
            items.addAll(mis)
        } else {
            if (GlobalFlags.enabled) {
                AppLogger.error(MaskNodeTag.TAG, "mask items are the same")
            }
        }
    }
}
