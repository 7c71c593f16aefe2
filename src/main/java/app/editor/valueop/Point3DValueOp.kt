/*
 * Edits a three-component Point3D property through an ObservableProperty, exposing x, y and z as
 * components 0, 1 and 2, each with its own label, step and bounds. openEditor builds one ValueItem
 * per component from these settings and pushes an EditValueView whose binding reads and writes the
 * whole point at once; valueBinding offers the same read and write for AEVariable. Both bindings
 * snapshot the point in onBegin and, in end, record one PropertyChangeAction holding the old
 * point, the new point and the observer, only when the two points differ.
 */
package app.editor.valueop

import android.content.Context
import app.picker.ValueItem
import app.ui.PropertyChangeAction
import app.ui.ValueEditor
import callbacks.EditorView
import com.airbnb.lottie.model.ObservableProperty
import com.airbnb.lottie.persist.AEVariable
import com.airbnb.lottie.persist.Point3D
import app.callback.ActionCallback
import layout.common.valueedit.EditValueView

internal open class Point3DValueOp(workspace: EditorView, obj: ObservableProperty<Point3D>,
                              override val editTitle:Int, override val notifyView:ValueEditCallback): BaseValueOp(workspace) {
	/**
	 * Index 0, 1 and 2 select x, y and z; any other index throws IllegalArgumentException, as in
	 * getMinValue, getStep and getLabel.
	 */
	override fun getMaxValue(partialIndex: Int): Float {
		if (partialIndex == 0) {
			return maxValue.x
		} else if (partialIndex == 1) {
			return maxValue.y
		} else if (partialIndex == 2) {
			return maxValue.z
		} else {
			throw IllegalArgumentException("invalid partial index:" + partialIndex + " for max")
		}
	}
	override fun getMinValue(partialIndex: Int): Float {
		if (partialIndex == 0) {
			return minValue.x
		} else if (partialIndex == 1) {
			return minValue.y
		} else if (partialIndex == 2) {
			return minValue.z
		} else {
			throw IllegalArgumentException("invalid partial index:" + partialIndex + " for min")
		}
	}
	override fun getStep(partialIndex: Int): Float {
		if (partialIndex == 0) {
			return stepX
		} else if (partialIndex == 1) {
			return stepY
		} else if (partialIndex == 2) {
			return stepZ
		} else {
			throw IllegalArgumentException("invalid partial index:" + partialIndex + " for step")
		}
	}
	fun getLabel(partialIndex: Int): String {
		if (partialIndex == 0) {
			return xLabel
		} else if (partialIndex == 1) {
			return yLabel
		} else if (partialIndex == 2) {
			return zLabel
		} else {
			throw IllegalArgumentException("invalid partial index:" + partialIndex + " for label")
		}
	}
	/**
	 * Subclasses may override this to give a unit per component; by default no component has a
	 * unit.
	 */
	open fun getUnit(partialIndex: Int): String {
		return ""
	}
	/**
	 * Labels, steps and bounds are only read when openEditor builds its items, so changes must be
	 * made before the editor opens to affect it.
	 */
	var xLabel:String = "X"
    var yLabel:String = "Y"
    var zLabel:String = "Z"

    var stepX:Float = 0.1f
    var stepY:Float = 0.1f
    var stepZ:Float = 0.1f

    /**
     * By default every axis ranges from -2 to 2 with step 0.1.
     */
    var minValue:Point3D = Point3D(-2f, -2f, -2f)
    var maxValue:Point3D = Point3D(2f, 2f, 2f)
    /**
     * Its components go into the ValueItem slot where FloatValueOp passes its default value, so by
     * default that slot is zero on every axis.
     */
    var offset:Point3D = Point3D()

    override fun <T> getValueObserver(): ObservableProperty<T> = observer as ObservableProperty<T>

    override fun openEditor(context: Context, cur: AEVariable, onFinsh: ActionCallback<AEVariable>) {
        // A value that is not a Point3D makes this a no-op: no view is pushed.
        if(cur.isPoint3D()) {
            val d = cur.toType() as Point3D
            // Starting numbers come from cur, while bounds, steps, labels and units come from this
            // op's settings.
            val itemX = ValueItem(getLabel(0), d.x, getMinValue(0), getMaxValue(0), getStep(0), offset.x, getUnit(0))
            val itemY = ValueItem(getLabel(1), d.y, getMinValue(1), getMaxValue(1), getStep(1), offset.y, getUnit(1))
            val itemZ = ValueItem(getLabel(2), d.z, getMinValue(2), getMaxValue(2), getStep(2), offset.z, getUnit(2))
            val binding = object : ValueEditor<FloatArray> {
                private var a: Point3D? = null
                override fun onBegin() { a = observer.w() }
                override fun end() {
                    // Unlike FloatValueOp, the action here also carries the new point, read at the
                    // moment the session ends.
                    if (a != observer.w()) {
                        workspace.redoManager.add(
                                PropertyChangeAction(
                                        a,
                                        observer.w(),
                                        observer
                                )
                        )
                    }
                }
                override fun getValue(): FloatArray {
                    val d = observer.w()!!
                    return floatArrayOf(d.x, d.y, d.z)
                }
                override fun setValue(value: FloatArray) {
                    // Builds a new Point3D from all three editor floats, so editing one component
                    // replaces the whole point.
                    observer.A(Point3D(value[0], value[1], value[2]))
                }
            }
            val view = EditValueView(
                    workspace,
                    editTitle,
                    listOf(itemX, itemY, itemZ),
                    binding,
                    getValueObserver<Point3D>()
            )
            workspace.settings.push(view)
        }
    }

    val observer: ObservableProperty<Point3D> = obj

	override val valueBinding: ValueEditor<AEVariable> = object: ValueEditor<AEVariable> {
		private var a:Point3D? = null

		override fun onBegin() {
			a = observer.w()
		}

		override fun end() {
			if(a != observer.w()) {
				workspace.redoManager.add(PropertyChangeAction(a, observer.w(), observer))
			}
		}

		override fun getValue(): AEVariable = AEVariable(observer.w()!!)
		override fun setValue(value: AEVariable) {
			// The value goes to the Point3D observer through toType without the isPoint3D check
			// that openEditor makes.
			observer.A(value.toType())
		}
	}
}
