/*
 * Edits an array of 3D points held by obj through a step-based editor. incrementValue and
 * decrementValue shift every point by step on all three axes, then clamp it with the spec at the
 * same index. formatValue renders the points as text, and openEditor shows a Point3DArrayEditView
 * that reports the stored value when it closes. The onBegin and end methods of valueBinding must
 * bracket an edit: onBegin snapshots obj.w(), and end adds one PropertyChangeAction to the redo
 * manager only when the array differs from that snapshot.
 */
package layout.common.valueedit

import android.content.Context
import app.ui.PropertyChangeAction
import app.ui.ValueEditor
import com.airbnb.lottie.model.Point3DArrayProperty
import com.airbnb.lottie.persist.AEVariable
import com.airbnb.lottie.persist.Point3D
import callbacks.EditorView
import app.callback.ActionCallback
import java.util.Arrays
import app.editor.valueop.EditValueOp
import app.editor.valueop.FloatFormatter
import app.editor.valueop.ValueEditCallback

class Point3DArrayEditController(
    val workspace: EditorView,
    val obj: Point3DArrayProperty,
    override val editTitle: Int,
    private val step: Float,
    private val items: Array<Point3DArrayEditView.Point3DFieldSpec>,
    override val notifyView: ValueEditCallback?
) : EditValueOp {
    private val valueSource = object : ValueEditor<AEVariable> {
        // Set by onBegin and null until then, so calling end without onBegin compares the current
        // array against null.
        private var startValue: Array<Point3D?>? = null
        override fun onBegin() {
            startValue = obj.w()
        }

        override fun end() {
            val newValue = obj.w()
            // Arrays.equals compares element by element using Point3D equals, so an edit that
            // brings every point back to its start value records no undo entry.
            if (!Arrays.equals(startValue, newValue)) {
                workspace.getRedoManager()
                    .add(PropertyChangeAction(startValue, newValue, obj))
            }
        }

        // The !! throws if obj.w() returns null.
        override fun getValue(): AEVariable = AEVariable.fromPoint3Ds(obj.w()!!)

        override fun setValue(v: AEVariable) {
            obj.A(v.toPoint3DArray())
        }
    }

    override val valueBinding: ValueEditor<AEVariable>
        get() = valueSource

    companion object {
        /**
         * Adds step to x, y and z alike: with step 0.5, (1, 2, 3) becomes (1.5, 2.5, 3.5) before
         * clampToRange of items[index] limits it. items needs at least as many entries as there
         * are points, or the indexing throws.
         */
        private fun offsetPlus(currentPoint3Ds: Array<Point3D>, controller: Point3DArrayEditController, index: Int): Point3D {
            val point = currentPoint3Ds[index]
            val editor = controller.items[index]
            val v = controller.step
            val d = point.x + v
            val d1 = point.y + v
            val d2 = point.z + v
            return editor.clampToRange(Point3D(d, d1, d2))
        }

        /**
         * Same as offsetPlus with the step negated: with step 0.5, (1, 2, 3) becomes (0.5, 1.5,
         * 2.5) before clamping.
         */
        private fun offsetMinus(currentPoint3Ds: Array<Point3D>, controller: Point3DArrayEditController, index: Int): Point3D {
            val point = currentPoint3Ds[index]
            val editor = controller.items[index]
            val v = -1f * controller.step
            val d = point.x + v
            val d1 = point.y + v
            val d2 = point.z + v
            return editor.clampToRange(Point3D(d, d1, d2))
        }

        private fun emitValue(finish: ActionCallback<AEVariable>, controller: Point3DArrayEditController) {
            // Reads the value from obj at the moment of the call, not the value that was passed to
            // openEditor.
            finish.doAction(AEVariable.fromPoint3Ds(controller.obj.w()!!))
        }
    }

    /**
     * Increment maps to offsetPlus and decrement to offsetMinus; speed is not used, so every press
     * moves by exactly step.
     */
    override fun incrementValue(cur: AEVariable, speed: Float): AEVariable {
        val currentPoint3Ds = cur.toPoint3DArray()
        // The result has the same length as cur, with one clamped point per index.
        val result = Array(currentPoint3Ds.size) { index -> offsetPlus(currentPoint3Ds, this, index) }
        return AEVariable.fromPoint3Ds(result)
    }

    override fun decrementValue(cur: AEVariable, speed: Float): AEVariable {
        val currentPoint3Ds = cur.toPoint3DArray()
        val result = Array(currentPoint3Ds.size) { index -> offsetMinus(currentPoint3Ds, this, index) }
        return AEVariable.fromPoint3Ds(result)
    }

    override fun formatLabel(cur: AEVariable): String {
        return formatValue(cur)
    }

    /**
     * Joins the points as [x,y,z] separated by ';', each coordinate passed to FloatFormatter with
     * 2. Two points give "[a,b,c];[d,e,f]", and an empty array gives an empty string.
     */
    override fun formatValue(cur: AEVariable): String {
        val currentPoint3Ds = cur.toPoint3DArray()
        val result = StringBuilder()
        for (point in currentPoint3Ds) {
            if (result.length > 0) {
                result.append(";")
            }
            result.append("[").append(FloatFormatter.format(point.x, 2)).append(",")
                .append(FloatFormatter.format(point.y, 2)).append(",")
                .append(FloatFormatter.format(point.z, 2)).append("]")
        }
        return result.toString()
    }

    /**
     * context and cur are not used here; the view edits obj directly, and when it is popped,
     * emitValue reports the current contents of obj to onFinsh.
     */
    override fun openEditor(context: Context, cur: AEVariable, onFinsh: ActionCallback<AEVariable>) {
        val view = Point3DArrayEditView(obj, editTitle, items, workspace)
        view.addOnpopCallback {
            emitValue(onFinsh, this)
        }
        workspace.getSettings().showView(view)
    }
}
