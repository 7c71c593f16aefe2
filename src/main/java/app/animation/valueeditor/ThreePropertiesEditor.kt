/*
 * Builds and caches a three-field editing screen for one animatable property of a Lottie layer,
 * reading and writing values through a delegate that converts between the property type and three
 * numbers. showEditor creates the layout once and afterwards only refreshes its fields. During a
 * drag, each intermediate value goes straight to the layer, and the end of the drag records one
 * undoable action that holds the values from before and after. A weakly held observer on the
 * animatable refreshes the fields when the value is changed elsewhere, for example by undo or
 * redo.
 */
package app.animation.valueeditor

import android.content.Context
import app.animation.animatable.AnimatableValue
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.layer.Layer
import com.elrirel.utils.UserAction
import callbacks.EditorView
import interpolation.Interpolators
import java.lang.ref.WeakReference
import layout.ae.ui.animationassistlayout.EditThreePropertiesWithLockLayout
import layout.ae.ui.animationassistlayout.Point3ChangeListener
import layout.ae.ui.animationassistlayout.ThreePropertyConfig
import analytics.NotificationCenter
import ui.viewstack.ViewStack

class ThreePropertiesEditor<K, V>(val animatable: AnimatableValue<K, V>, val context: Context, val layer: Layer, @LottieComposition.RedrawType val redrawTypeOnChange: Int, val workspace: EditorView, val defaulX: Int, val defaultY: Int, val defaultZ: Int, val valueDelegate: AbstractThreeValueDelegate<K, V>) {
    /**
     * Label passed into each undo record made by a drag.
     */
    var text = "";
    /**
     * Time the editor was last opened at; refreshValue and the drag callbacks all read and write
     * values at this time, so showEditor must set it before any drag.
     */
    var currentTime = 0.0;
    fun getTime():Double{
        return currentTime;
    }
    /**
     * Created on the first showEditor call and kept afterwards, so the change listener and the
     * observer are registered only once per editor.
     */
    var editLayout:EditThreePropertiesWithLockLayout? = null;
    /**
     * Pops the top screen of the workspace's view stack, which is the editor's layout when its
     * hide control is the one clicked.
     */
    fun hideEditor(pr:ThreePropertiesEditor<K, V>){
        pr.workspace.viewStack.pop();
    }

    fun showEditor(text:String, tmpTime:Double): ViewStack.Screen{
        this.text = text;
        this.currentTime = tmpTime;
        val value = valueDelegate.getValueAt(animatable, tmpTime);
        val val3 = valueDelegate.toTuple(value);
        if (editLayout != null){
            // The delegate's tuple must have non-null second and third entries; a null in either
            // throws here.
            editLayout!!.setFValue(val3.first, val3.second!!, val3.third!!);
            return editLayout!!;
        }else {
            // The last three settings are packed into one IntArray in the order step count,
            // precision, icon resource.
            val props = ThreePropertyConfig(valueDelegate.description, valueDelegate.keyName, valueDelegate.unitText, valueDelegate.suffix, valueDelegate.labelText, valueDelegate.hint, valueDelegate.prefix, valueDelegate.isRequired, defaulX, defaultY, defaultZ, intArrayOf(valueDelegate.stepCount, valueDelegate.precision, valueDelegate.iconRes));
            props.showLockButton = false;
            props.enabled = valueDelegate.getIsEnabled();
            val editLayout = EditThreePropertiesWithLockLayout(context, layer, props);
            this.editLayout = editLayout;
            editLayout.setFValue(val3.first, val3.second!!, val3.third!!);
            editLayout.setOnClickHideListener { hideEditor(this) };
            // Any observation already on the animatable is stopped before this editor's listener
            // is registered.
            NotificationCenter.stopObservingObject(animatable);
            NotificationCenter.observeObject(animatable, ThreeValueRefreshListener(this));
            editLayout.setChangeListener(object : Point3ChangeListener {
                // Both fields are captured at drag start and held until drag end, so the undo
                // record keeps the value and keyframe state from before the drag.
                var oldValue: K? = null;
                var hadKey = false;
                override fun onDragStart() {
                    hadKey = false;
                    // hadKey is true only when the property is animated and a keyframe already
                    // sits at the current time; undo uses it to choose between restoring that
                    // keyframe and removing it.
                    if (animatable.isAnimating() && animatable.findKeyframeAt(getTime()) != null){
                        hadKey = true;
                    }
                    oldValue = valueDelegate.getValueAt(animatable, getTime());
                }

                // Runs on each drag step and writes to the layer at once: as a keyframe at the
                // current time when animated, or as the plain value otherwise. No undo record is
                // made here.
                override fun onPointChanged(v1: Float, v2: Float, v3: Float) {
                    val frame = getTime();
                    val newValue = valueDelegate.createValue(v1, v2, v3);
                    if (animatable.isAnimating()){
                        layer.putKeyframe(animatable, newValue, frame, Interpolators.DEFAULT, valueDelegate.keyframeCreator, redrawTypeOnChange);
                    }else {
                        layer.setValueAt(animatable, newValue, valueDelegate.keyframeCreator, frame, redrawTypeOnChange);
                    }
                }

                override fun onDragEnd(v1: Float, v2: Float, v3: Float) {
                    val frame = getTime();
                    val newValue = valueDelegate.createValue(v1, v2, v3);
                    // Relies on onDragStart having run first; a drag end without a start throws on
                    // the null old value.
                    val oldValue = this.oldValue!!;
                    // One record per drag: a drag at time 2.0 through many intermediate points
                    // yields a single action from the value before the drag to the final one.
                    val action = ThreeValueChangeAction<K, V>(this@ThreePropertiesEditor, oldValue, newValue, animatable, frame, layer, workspace, valueDelegate, redrawTypeOnChange, this@ThreePropertiesEditor.text, getTime(), hadKey);
                    workspace.redoManager.add(action);
                }
            });
            return editLayout;
        }
    }

    fun refreshValue(){
        editLayout?.let {
            val tmpTime = currentTime;
            val value = valueDelegate.getValueAt(animatable, tmpTime);
            val val3 = valueDelegate.toTuple(value);
            it.setFValue(val3.first, val3.second!!, val3.third!!)
        }
    }

    //数据观察者
    class ThreeValueRefreshListener<K, V>(editor:ThreePropertiesEditor<K, V>):NotificationCenter.ObjectObserver{
        /**
         * Held weakly so the notification center does not keep a closed editor alive; once the
         * editor is collected, the next notification unregisters this listener.
         */
        private val editorRef = WeakReference<ThreePropertiesEditor<K, V>>(editor);
        override fun onObjectNotification(obj: Any?, para: Map<String, Any?>?) {
            val editor = editorRef.get();
            if (editor != null){
                editor.refreshValue()
            }else{
                NotificationCenter.removeObjectObserver(this)
            }
        }
    }

    //数据编辑记录
    class ThreeValueChangeAction<K, V>(pr:ThreePropertiesEditor<K, V>, val oldValue:K, val curValue:K, val animatable: AnimatableValue<K, V>, val atFrame:Double, val layer:Layer, val workspace: EditorView, val singleValueDelegate: AbstractThreeValueDelegate<K, V>, val redrawTypeOnChange:Int, val text:String, val curTime:Double, val hasAnimationKey:Boolean):UserAction(){
        val editorRef = WeakReference<ThreePropertiesEditor<K, V>>(pr)
        /**
         * Re-applies the final value in the same way the drag did, then posts a change on the
         * animatable so the refresh listener updates the open fields.
         */
        override fun perform() {
            // 时间给移到对应的位置
            workspace.setZoom(layer.toTimelineTime(atFrame))
            if (animatable.isAnimating()){
                layer.putKeyframe(animatable, curValue, atFrame, Interpolators.DEFAULT, singleValueDelegate.keyframeCreator, redrawTypeOnChange)
            }else {
                layer.setValueAt(animatable, curValue, singleValueDelegate.keyframeCreator, atFrame, redrawTypeOnChange)
            }
            NotificationCenter.postObjectChange(animatable);
        }

        override fun undo() {
            workspace.setZoom(layer.toTimelineTime(atFrame))
            if (animatable.isAnimating()){
                // Example: a drag at time 2.0 on an animated property with no keyframe there made
                // onPointChanged add a keyframe at 2.0 while hadKey stayed false, so undo removes
                // that keyframe instead of writing the old interpolated value as a new key.
                if (hasAnimationKey){
                    layer.putKeyframe(animatable, oldValue, atFrame, Interpolators.DEFAULT, singleValueDelegate.keyframeCreator, redrawTypeOnChange)
                }else {
                    //记录编辑之前，没有key,那么就是单独的一个值。如果移除帧
                    layer.removeKeyframeAt<Any>(animatable, atFrame, redrawTypeOnChange)
                }
            }else {
                // For a property that is not animated, the old plain value is written back.
                layer.setValueAt(animatable, oldValue, singleValueDelegate.keyframeCreator, atFrame, redrawTypeOnChange)
            }
            NotificationCenter.postObjectChange(animatable);
        }
    }
}
