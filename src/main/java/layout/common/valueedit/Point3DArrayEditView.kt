/*
 * Edits up to four 3D points held in one Point3DArrayProperty, with one slider row per
 * Point3DFieldSpec. Each row gets a three-axis FloatArrayValueOp over the array property seen
 * through Point3DArrayConverter. Editing one row's x, y and z therefore yields a copy of the whole
 * array with only that row's point replaced. The callback registered with obj.a refreshes the
 * visible rows, and its token is disposed in the pop callback.
 */
package layout.common.valueedit

import android.view.LayoutInflater
import app.animation.timeline.clamp
import app.editor.valueop.FloatArrayValueOp
import app.convert.TwoWayConverter
import app.ui.binding.Point3dEditBinding
import callbacks.EditorView
import com.airbnb.lottie.model.ConvertedProperty
import com.airbnb.lottie.model.Point3DArrayProperty
import com.airbnb.lottie.persist.Point3D
import layout.common.iviews.ViewWithNotifyImpl

open class Point3DArrayEditView(val obj: Point3DArrayProperty, val title: Int, val items: Array<Point3DFieldSpec>, workspace: EditorView): ViewWithNotifyImpl(workspace) {
    /**
     * Declared before the init block, so the layout is already inflated when init touches ff.
     */
    private val binding: Point3dEditBinding = Point3dEditBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Per-row settings; the p0, p1 and p2 groups feed the x, y and z axes of the row's value op in
     * that order.
     */
    class Point3DFieldSpec(val editTitle: Int, val label: Int,
                           val p0Label: Int, val p0MinValue: Float, val p0MaxValue: Float, val p0Step: Float, val p0Default: Float,
                           val p1Label: Int, val p1MinValue: Float, val p1MaxValue: Float, val p1Step: Float, val p1Default: Float,
                           val p2Label: Int, val p2MinValue: Float, val p2MaxValue: Float, val p2Step: Float, val p2Default: Float,
                           val p0Unit: String, val p1Unit: String, val p2Unit: String) {

        // Same range, step and unit for all three axes
        constructor(editTitle: Int, label: Int, p0Label: Int, p1Label: Int, p2Label: Int,
                    min: Float, max: Float, step: Float, default: Point3D, unit: String)
                : this(editTitle, label,
                       p0Label, min, max, step, default.x,
                       p1Label, min, max, step, default.y,
                       p2Label, min, max, step, default.z,
                       unit, unit, unit)

        // Each axis is clamped to its own range, e.g. x 5 with p0 range 0..1 becomes 1 while y and
        // z follow their own limits.
        fun clampToRange(v: Point3D): Point3D {
            return Point3D(
                v.x.clamp(p0MinValue, p0MaxValue),
                v.y.clamp(p1MinValue, p1MaxValue),
                v.z.clamp(p2MinValue, p2MaxValue)
            )
        }
    }

    /**
     * Only rows bound in init are refreshed; with items.size 2, pt3 and pt4 stay untouched.
     */
    private fun onPointsChanged(pts: Array<Point3D>?, old: Array<Point3D>?) {
        ff.pt1.refreshValue()
        if(items.size >= 2){
            ff.pt2.refreshValue()
        }
        if(items.size >= 3){
            ff.pt3.refreshValue()
        }
        if(items.size >= 4){
            ff.pt4.refreshValue()
        }
    }


    /**
     * Maps between one row's three floats and the full point array, using fieldIdx to pick the
     * row.
     */
    class Point3DArrayConverter(val fieldIdx: Int, val obj: Point3DArrayProperty): TwoWayConverter<FloatArray, Array<Point3D>> {
        override fun convert(t: FloatArray?): Array<Point3D>? {
            if(t == null){
                return null
            }
            // Only the first three entries are read, taken as x, y and z.
            val point = Point3D(t[0], t[1], t[2])
            val arr = obj.w()!!
            // The new point goes into a clone rather than the array from obj.w(). For example,
            // fieldIdx 1 and t [1,2,3] give a new array where only index 1 is Point3D(1,2,3).
            val newValuePts = arr.clone()
            newValuePts[fieldIdx] = point
            return newValuePts
        }

        /**
         * Inverse of convert: the point at fieldIdx becomes [x, y, z].
         */
        override fun reverse(t: Array<Point3D>?): FloatArray? {
            if(t == null){
                return null
            }
            val point = t[fieldIdx]
            return floatArrayOf(point.x, point.y, point.z)
        }
    }

    val ff: Point3dEditBinding
        get() = binding

    /**
     * Turns items[fieldIdx] into a value op for the given slider row.
     */
    fun bindField(ui: SlideValueEditor, fieldIdx: Int){
        val fs = items[fieldIdx]
        ui.supportMoveAnimation = false
        ui.setName(fs.label)
        // Arity 3 matches the x, y, z arrays built below, and each array is indexed per axis.
        val ops = FloatArrayValueOp(workspace, 3, ConvertedProperty(obj, Point3DArrayConverter(fieldIdx, obj)),

            fs.editTitle,
            intArrayOf(fs.p0Label, fs.p1Label, fs.p2Label),
            floatArrayOf(fs.p0MinValue, fs.p1MinValue, fs.p2MinValue),
            floatArrayOf(fs.p0MaxValue, fs.p1MaxValue, fs.p2MaxValue),
            floatArrayOf(fs.p0Step, fs.p1Step, fs.p2Step),
            floatArrayOf(fs.p0Default, fs.p1Default, fs.p2Default),
            this
        )
        ui.valueOp = ops
    }

    init {
        ff.pt1.visibility = VISIBLE
        if(items.size < 0 || items.size > 4){
            error("items size:${items.size} is > 4")
        }
        // Row 1 is always bound; rows 2 to 4 are shown and bound only when items has that many
        // specs, otherwise hidden.
        bindField(ff.pt1, 0)
        if(items.size >= 2){
            ff.pt2.visibility = VISIBLE
            bindField(ff.pt2, 1)
        }else{
            ff.pt2.visibility = GONE
        }
        if(items.size >= 3){
            ff.pt3.visibility = VISIBLE
            bindField(ff.pt3, 2)
        }else{
            ff.pt3.visibility = GONE
        }
        if(items.size >= 4){
            ff.pt4.visibility = VISIBLE
            bindField(ff.pt4, 3)
        }else{
            ff.pt4.visibility = GONE
        }
        ff.textView44.setText(title)
        ff.hide.setOnClickListener {
            workspace.settings.hide()
        }
        // The subscription refreshes the rows whenever the callback fires; the token is kept so it
        // can be disposed on pop.
        val token = obj.a { arrVal, oldVal ->
            onPointsChanged(arrVal, oldVal)
        }
        addOnpopCallback {
            token?.dispose()
        }

    }

}
