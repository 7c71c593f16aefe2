/*
 * Edits a three-component animated value through a three-field layout, with an
 * AbstractThreeValueDelegate converting between the value and a triple and performing all the
 * writes. showEditor stores the caption and time, then builds an EditThreePropertiesLayout or
 * reuses the cached one. On the first build it subscribes a weakly held
 * TripleValueKeyframeListener through NotificationCenter, so any posted change to the animatable
 * refreshes the fields. Drags write live values through the delegate and, at drag end, record a
 * TripleValueAction in workspace.redoManager; performing or undoing that action posts a change,
 * which loops back into refreshValue.
 */
package app.animation.valueeditor

import android.content.Context
import android.view.View
import app.animation.animatable.AnimatableValue
import app.callback.ActionCallback
import app.util2.AppLogger
import analytics.NotificationCenter
import callbacks.EditorView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.layer.Layer
import com.elrirel.utils.UserAction
import layout.ae.ui.animationassistlayout.EditThreePropertiesLayout
import layout.ae.ui.animationassistlayout.Point3ChangeListener
import layout.ae.ui.animationassistlayout.ThreePropertyConfig
import ui.viewstack.ViewStack
import java.lang.ref.WeakReference

class AnimatableProperty<K, V>(
    val animatable: AnimatableValue<K, V>,
    val context: Context, val layer: Layer,
    @LottieComposition.RedrawType val redrawTypeOnChange: Int, val workspace: EditorView,
    private val defaulX: Int, private val defaultY: Int, private val defaultZ: Int,
    val valueDelegate: AbstractThreeValueDelegate<K, V>
) {
    /**
     * Called with true when the layout attaches to a window and false when it detaches; it is read
     * at event time, so it may be set after showEditor.
     */
    var changeListener: ActionCallback<Boolean>? = null
        private set

    var text: String = ""
        private set

    var time: Double = 0.0
        private set

    /**
     * Added to the layout only once, when the layout is first built.
     */
    private var attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            changeListener?.doAction(true)
        }

        override fun onViewDetachedFromWindow(v: View) {
            changeListener?.doAction(false)
        }

    }

    private var editLayout: EditThreePropertiesLayout? = null


    fun setChangeListener(changeListener: ActionCallback<Boolean>?) {
        this.changeListener = changeListener
    }

    fun showEditor(text: String, tmpTime: Double): ViewStack.Screen {
        this.text = text
        time = tmpTime
        // Here the delegate samples with the raw time, with no timeToProgress conversion.
        val keyValue = valueDelegate.getValueAt(animatable, tmpTime)


        val triple = valueDelegate.toTuple(keyValue)
        val editLayout = this.editLayout
        // The reuse path only refreshes the fields; the NotificationCenter subscription made on
        // the first build stays in place.
        if (editLayout != null) {

            editLayout.setFValue(triple.first, triple.second, triple.third)
            return editLayout
        }

        val config = ThreePropertyConfig(
            valueDelegate.description, valueDelegate.keyName, valueDelegate.unitText,
            valueDelegate.suffix, valueDelegate.labelText, valueDelegate.hint,
            valueDelegate.prefix, valueDelegate.isRequired, defaulX, defaultY, defaultZ,
            intArrayOf(valueDelegate.stepCount, valueDelegate.precision, valueDelegate.iconRes)
        )
        config.showHideButton = false
        config.enabled = valueDelegate.getIsEnabled()
        val view = EditThreePropertiesLayout(context, config)
        this.editLayout = view
        view.setFValue(triple.first, triple.second, triple.third)
        view.addOnAttachStateChangeListener(attachListener)
        view.setOnClickHideListener {
            workspace.settings.pop()
        }

        val ref = WeakReference(this)
        // Observation of the animatable is stopped first, then this editor's listener is
        // registered; this runs only on the first build.
        NotificationCenter.stopObservingObject(animatable)
        NotificationCenter.observeObject(animatable,TripleValueKeyframeListener(this))

        view.setChangeListener(object : Point3ChangeListener {
            private var startValue: K? = null

            private var hasKeyframe:Boolean = false

            // A static value never counts as keyed, because findKeyframeAt is consulted only while
            // animating.
            override fun onDragStart() {
                //当前时间点上是否已有动画Key
                hasKeyframe = animatable.isAnimating() && animatable.findKeyframeAt(time) != null
                startValue = valueDelegate.getValueAt(animatable, time)
            }

            override fun onPointChanged(v1: Float, v2: Float, v3: Float) {
                val time = time
                val curValue = valueDelegate.createValue(v1, v2, v3)
                // Animated values go through setKeyframeValue and static ones through writeValue,
                // each with the raw time.
                if (animatable.isAnimating()) {
                    valueDelegate.setKeyframeValue(layer, animatable, curValue, time, redrawTypeOnChange)
                } else {
                    valueDelegate.writeValue(layer, animatable, curValue, time, redrawTypeOnChange)
                }
            }

            override fun onDragEnd(v1: Float, v2: Float, v3: Float) {
                val time = time
                val curValue = valueDelegate.createValue(v1, v2, v3)
                // If no drag start was seen, startValue is null and nothing is recorded.
                val oldValue = startValue
                if (oldValue != null) {
                    val action = TripleValueAction(
                        this@AnimatableProperty, oldValue, curValue, animatable, time, layer, workspace, valueDelegate,
                        redrawTypeOnChange, this@AnimatableProperty.text, time, hasKeyframe
                    )
                    workspace.redoManager.add(action)
                }
            }
        })
        return view
    }


    protected fun finalize() {
        AppLogger.error("3edit", "finalize")

    }

    /**
     * Resamples at the current time and pushes the triple into the fields; it is driven by
     * NotificationCenter posts and does nothing before the layout exists.
     */
    protected fun refreshValue() {
        val edit = editLayout
        if (edit != null) {
            val value = valueDelegate.getValueAt(animatable, time)
            val tuple = valueDelegate.toTuple(value)
            edit.setFValue(tuple.first, tuple.second, tuple.third)
        }
    }

    /**
     * Holds the editor weakly, so the NotificationCenter subscription does not keep the editor
     * alive.
     */
    class TripleValueKeyframeListener<K, V>(pr: AnimatableProperty<K, V>) : NotificationCenter.ObjectObserver {
        private val editorRef = WeakReference(pr)

        // 编辑器已被回收时不再接收通知
        override fun onObjectNotification(`object`: Any?, para: Map<String, Any>?) {
            val editor = editorRef.get()
            if (editor != null) {
                editor.refreshValue()
                return
            }
            // Once the editor has been collected, the observer unsubscribes on its next
            // notification.
            NotificationCenter.removeObjectObserver(this)
        }

    }

    /**
     * Undoable record of one three-value drag; the delegate does every write, and the editor is
     * held only weakly.
     */
    class TripleValueAction<K, V>(
        pr: AnimatableProperty<K, V>,
        private val oldValue: K,
        private val curValue: K,
        private val animatable: AnimatableValue<K, V>,
        private val atFrame: Double,
        private val layer: Layer,
        private val workspace: EditorView,
        private val singleValueDelegate: AbstractThreeValueDelegate<K, V>,
        private val redrawTypeOnChange: Int, private val text: String,
        private val curTime: Double, private val hasAnimationKey: Boolean
    ) :
        UserAction() {
        private val editorRef = WeakReference(pr)

        /**
         * Unlike SingleValueAction, no text is rebound; the posted change refreshes any live
         * editor.
         */
        override fun perform() {

            workspace.setZoom(layer.toTimelineTime(atFrame))
            if (animatable.isAnimating()) {
                singleValueDelegate.setKeyframeValue(layer, animatable, curValue, atFrame, redrawTypeOnChange)
            } else {
                singleValueDelegate.writeValue(layer, animatable, curValue, atFrame, redrawTypeOnChange)
            }
            NotificationCenter.postObjectChange(animatable)
        }

        /**
         * For an animated value, oldValue is restored into the keyframe only if one existed when
         * the drag began. Otherwise atFrame is passed to layer.removeKeyframeAt.
         */
        override fun undo() {
            workspace.setZoom(layer.toTimelineTime(atFrame))
            if (animatable.isAnimating()) {
                // Example: a drag at a time with no keyframe creates one, so undo removes that
                // keyframe instead of writing oldValue into it.
                if(hasAnimationKey){
                    singleValueDelegate.setKeyframeValue(layer, animatable, oldValue, atFrame, redrawTypeOnChange)
                }else{
                    layer.removeKeyframeAt<Any>(animatable,atFrame,redrawTypeOnChange)
                }
            } else {
                singleValueDelegate.writeValue(layer, animatable, oldValue, atFrame, redrawTypeOnChange)
            }

            NotificationCenter.postObjectChange(animatable)
        }
    }

}
