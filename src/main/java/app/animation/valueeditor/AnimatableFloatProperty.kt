/*
 * Edits one animated value with a single slider, using singleValueDelegate to convert between the
 * value and a slider percent. showEditor stores the caption and edit time, samples the value at
 * that time through layer.timeToProgress, and either builds an EditOnePropertiesLayout or reuses
 * the cached one. While the user drags, each change is written straight to the layer; when the
 * drag ends, a SingleValueAction is added to workspace.redoManager so the edit can be redone or
 * undone. SingleValueKeyframeListener sits on obj.listeners and calls refreshValue whenever
 * keyframes or the animated flag change, so the slider follows edits made elsewhere.
 */
package app.animation.valueeditor

import app.async.HideListener
import android.content.Context
import app.animation.animatable.AnimatableValue
import app.util2.AppLogger
import analytics.NotificationCenter
import interpolation.Interpolators
import callbacks.EditorView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.value.Keyframe
import com.elrirel.utils.UserAction
import layout.ae.ui.animationassistlayout.EditOnePropertiesLayout
import layout.ae.ui.animationassistlayout.EditPropertySpec
import layout.ae.ui.animationassistlayout.ValueChangeListener
import ui.viewstack.ViewStack
import java.lang.ref.WeakReference

/**
 * 用来编辑具有单个数值的动画属性
 * 支持统一的动画曲线与回退操作
 */
class AnimatableFloatProperty<K, V>(
    val obj: AnimatableValue<K, V>,
    private val context: Context, val layer: Layer,
    @LottieComposition.RedrawType val redrawAction: Int, val workspace: EditorView,
    val defaultValue: Float,
    val singleValueDelegate: PropertyDelegate<K, V>
) {

    /**
     * Caption passed to valueListener.bindText after each live write and copied into every
     * SingleValueAction; only showEditor sets it.
     */
    var text: String = ""
        private set

    /**
     * Edit time set by showEditor; drag callbacks and refreshValue read it when they run, so
     * reopening the cached layout at another time redirects later edits to that time.
     */
    var time: Double = 0.0
        private set

    /**
     * Registered when the object is built, and again when a cached layout is shown. The listener holds this editor only weakly, so
     * the subscription alone does not keep the editor alive. It is removed explicitly in
     * removeListener, or lazily after the editor is collected.
     */
    private val keyframeListener = SingleValueKeyframeListener(this, obj).also { obj.listeners.add(it) }

    /**
     * Cached layout; while it is null refreshValue does nothing, and once set, showEditor takes
     * the reuse path.
     */
    private var editLayout: EditOnePropertiesLayout? = null

    fun setValueListener(valueListener: TextValueSetter<K, V>?) {
        this.valueListener = valueListener
    }

    /**
     * Read when a drag callback fires, so a listener set after showEditor still receives bindText;
     * each SingleValueAction keeps the listener it was created with.
     */
    var valueListener: TextValueSetter<K, V>? = null
        private set

    /**
     * The first call builds the layout and its listeners. Later calls reuse the cached layout,
     * re-attach the keyframe listener and push the current value into it.
     */
    fun showEditor(text: String, tmpTime: Double): ViewStack.Screen {
        this.text = text
        time = tmpTime
        // Sampling converts the time with layer.timeToProgress, whereas the drag writes below pass
        // the raw time to the layer.
        val frame = layer.timeToProgress(tmpTime)
        val keyValue = obj.getValueAtTime(frame.toDouble())


        val percent = singleValueDelegate.valueToPercent(keyValue)
        val editLayout = this.editLayout
        if (editLayout != null) {
            // Removing before adding leaves a single registration whether or not onCloseListener
            // had already detached it.
            obj.listeners.remove(keyframeListener)
            obj.listeners.add(keyframeListener)
            editLayout.value = percent
            return editLayout
        }

        // The constructor's defaultValue is passed alongside the delegate's own defaultValue; the
        // rest of the spec comes from the delegate.
        val config = EditPropertySpec(
            singleValueDelegate.title, singleValueDelegate.label, singleValueDelegate.hint,
            singleValueDelegate.isEditable, defaultValue, singleValueDelegate.defaultValue
        )
        config.enabled = true
        config.scale = singleValueDelegate.defaultScale
        val editeLayout = EditOnePropertiesLayout(context, workspace, config)
        this.editLayout = editeLayout
        editeLayout.setDescListener(singleValueDelegate.labelValue)
        if (singleValueDelegate.textAdapter != null) {
            editeLayout.textUpdater = singleValueDelegate.textAdapter
        }
        if (singleValueDelegate.textReverseAdapter != null) {
            editeLayout.textParser = singleValueDelegate.textReverseAdapter
        }
        val rangeInfo = singleValueDelegate.rangeInfo
        if (rangeInfo != null) {
            editeLayout.stepFunction = rangeInfo
        }
        editeLayout.value = percent
        // The hide button pops the settings stack, and closing detaches the keyframe listener
        // until the next showEditor reattaches it.
        editeLayout.setOnClickHideListener {
            workspace.settings.pop()

        }
        editeLayout.onCloseListener = HideListener {
            removeListener()
        }
        editeLayout.setiChangeListener(object : ValueChangeListener {
            // Both fields capture the state before the first live write of a drag and are copied
            // into the action at drag end.
            private var hasKeyframe: Boolean = false

            private var startValue: K? = null



            // A static value never counts as having a key, because findKeyframeAt is consulted
            // only when obj is animating.
            override fun onDragStart() {
                //当前时间点上是否已有动画Key
                hasKeyframe = obj.isAnimating() && obj.findKeyframeAt(time) != null
                startValue = obj.getValueAtTime(layer.timeToProgress(time).toDouble())
            }

            override fun onValueChanged(v: Float) {
                // The time is snapshotted so that the whole write uses one value.
                val time = time
                val curValue = singleValueDelegate.valueAtPercent(v)
                // Animated values go through layer.putKeyframe with the default interpolator, and static
                // values go through layer.setValueAt.
                if (obj.isAnimating()) {
                    layer.putKeyframe(
                        obj,
                        curValue,
                        time,
                        Interpolators.DEFAULT,
                        singleValueDelegate.keyframeCreator,
                        redrawAction
                    )
                } else {
                    layer.setValueAt(
                        obj,
                        curValue,
                        singleValueDelegate.keyframeCreator,
                        time,
                        redrawAction
                    )
                }
                valueListener?.bindText(text, obj)
            }


            // No write happens here; the layer already holds the last value from onValueChanged,
            // and the action only records the old and final values.
            override fun onDragEnd(v: Float) {
                val time = time
                val curValue = singleValueDelegate.valueAtPercent(v)
                // onDragStart must have run first, since startValue is asserted non-null.
                val oldValue = startValue!!
                // time fills both atFrame and curTime, and hasKeyframe is passed as hasColorKey.
                val action = SingleValueAction(
                    this@AnimatableFloatProperty,
                    oldValue, curValue, obj,time, layer, workspace, singleValueDelegate, redrawAction, valueListener,
                    this@AnimatableFloatProperty.text, time, hasKeyframe
                )
                workspace.redoManager.add(action)
            }
        })
        return editeLayout
    }

    /**
     * Called on close; after this, keyframe changes no longer refresh the slider.
     */
    fun removeListener() {
        obj.listeners.remove(keyframeListener)
    }

    /**
     * Resamples the value at the current time and moves the slider; SingleValueKeyframeListener
     * triggers it, and before the first showEditor it does nothing.
     */
    protected fun refreshValue() {
        val edit = editLayout
        if (edit != null) {

            val time = time
            val frame = layer.timeToProgress(time)
            val keyValue = obj.getValueAtTime(frame.toDouble())
            edit.setValue(singleValueDelegate.valueToPercent(keyValue))
        }
    }

    /**
     * Undoable record of one drag. It carries its own copies of everything it writes, so it can
     * replay without the editor, and it holds the editor only through a WeakReference.
     */
    class SingleValueAction<K, V>(
        pr: AnimatableFloatProperty<K, V>,
        private val oldValue: K, private val curValue: K,
        private val animatable: AnimatableValue<K, V>,
        private val atFrame: Double,
        private val layer: Layer, private val workspace: EditorView,
        private val singleValueDelegate: PropertyDelegate<K, V>,
        private val redrawTypeOnChange: Int,
        private val onValueChanged: TextValueSetter<K, V>?,
        private val text: String,
        private val curTime: Double,
        private val hasColorKey:Boolean
    ) : UserAction() {
        private val editorRef = WeakReference(pr)

        /**
         * The write branch is chosen again from isAnimating when perform runs, not from the state
         * at drag time.
         */
        override fun perform() {
            workspace.setZoom(layer.toTimelineTime(atFrame))
            if (animatable.isAnimating()) {
                layer.putKeyframe(
                    animatable,
                    curValue,
                    atFrame,
                    Interpolators.DEFAULT,
                    singleValueDelegate.keyframeCreator,  redrawTypeOnChange
                )
            } else {
                layer.setValueAt(
                    animatable,
                    curValue,
                    singleValueDelegate.keyframeCreator,
                    atFrame,
                    redrawTypeOnChange
                )
            }
            onValueChanged?.bindText(text, animatable)
            // Posting the change through NotificationCenter also reaches observers registered with
            // observeObject.
            NotificationCenter.postObjectChange(animatable)
        }

        /**
         * Undo mirrors perform. For an animated value, undo writes oldValue back only if a
         * keyframe existed at drag start. Otherwise it passes atFrame to layer.removeKeyframeAt instead of
         * writing a value.
         */
        override fun undo() {
            workspace.setZoom(layer.toTimelineTime(atFrame))
            if (animatable.isAnimating()) {
                // Example: dragging at a time with no keyframe creates one, so hasColorKey is
                // false and undo removes that keyframe rather than leaving it holding oldValue.
                if(hasColorKey){
                    layer.putKeyframe(
                        animatable,
                        oldValue,
                        atFrame,
                        Interpolators.DEFAULT,
                        singleValueDelegate.keyframeCreator, redrawTypeOnChange
                    )
                }else{
                    layer.removeKeyframeAt<Any>(animatable, atFrame, redrawTypeOnChange)
                }

            } else {
                layer.setValueAt(
                    animatable,
                    oldValue,
                    singleValueDelegate.keyframeCreator,
                    atFrame,
                    redrawTypeOnChange
                )

            }
            onValueChanged?.bindText(text, animatable)
            NotificationCenter.postObjectChange(animatable)
        }
    }

    /**
     * Every callback funnels into notifyChanged, so any keyframe add, remove or change triggers a
     * refresh.
     */
    class SingleValueKeyframeListener<K, V>(
        pr: AnimatableFloatProperty<K, V>,
        private val obj: AnimatableValue<K, V>
    ) : AnimatableValue.AnimatableListener<K> {

        private val editorRef = WeakReference(pr)

        override fun onAddKeyframe(keyframe: Keyframe<K>) {
            notifyChanged()
        }


        override fun onOtherKeyframeChanges() {
            notifyChanged()
        }

        override fun onRemoveKeyframe(keyframe: Keyframe<K>) {
            notifyChanged()
        }

        /**
         * Not an override; it behaves like the other callbacks when called directly.
         */
        fun onKeyframeChanged(keyframe: Keyframe<K>?) {
            notifyChanged()
        }

        override fun onAnimatableChange(animated: Boolean) {
            notifyChanged()
        }

        // 编辑器已被回收时移除自身监听
        fun notifyChanged() {
            val editor = editorRef.get()
            if (editor != null) {
                editor.refreshValue()
                return
            }
            // Once the editor has been collected, the listener unregisters itself on its first
            // notification and logs that it did so.
            obj.listeners.remove(this)
            AppLogger.error("singlevalueedit", "remove animatable listener")
        }
    }
}
