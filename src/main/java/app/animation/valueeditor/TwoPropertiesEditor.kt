/*
 * Edits a two-number animatable property of a Lottie layer through a cached two-field screen,
 * converting between the property type and a pair of floats with a delegate. The first showEditor
 * call builds the layout, wires its drag listener and registers a weakly held refresh observer on
 * the property. Later calls only reload the fields for the new time. Each drag step writes to the
 * layer directly, and only the drag's end adds an undoable action, whose undo restores or removes
 * the keyframe depending on what existed when the drag began.
 */
package app.animation.valueeditor

import android.content.Context
import app.animation.animatable.AnimatableValue
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.layer.Layer
import com.elrirel.data.MySize
import com.elrirel.utils.UserAction
import callbacks.EditorView
import interpolation.Interpolators
import java.lang.ref.WeakReference
import layout.ae.ui.animationassistlayout.EditTwoPropertiesLayout
import layout.ae.ui.animationassistlayout.PointChangeListener
import layout.ae.ui.animationassistlayout.TwoPropertyConfig
import analytics.NotificationCenter
import ui.viewstack.ViewStack

class TwoPropertiesEditor<K, V>(val obj: AnimatableValue<K, V>, val context: Context, val layer: Layer, @LottieComposition.RedrawType val redrawAction: Int, val workspace: EditorView, val defaultX: Int, val defaultY: Int, val twoValueDelegate: TwoValueDelegate<K, V>) {
    var text = "";
    /**
     * Set by showEditor and read through getTime for every read and write, so all edits of one
     * opening land at the same time.
     */
    var currentTime = 0.0;
    fun getTime():Double{
        return currentTime;
    }
    /**
     * Non-null after the first showEditor call; later calls reuse it and skip all listener wiring.
     */
    var editLayout: EditTwoPropertiesLayout? = null;
    /**
     * Pops the workspace's top screen; wired to the layout's hide control.
     */
    fun hideEditor(pr:TwoPropertiesEditor<K, V>){
        pr.workspace.viewStack.pop();
    }

    fun showEditor(text:String, tmpTime:Double): ViewStack.Screen{
        this.text = text;
        this.currentTime = tmpTime;
        val value = twoValueDelegate.valueAt(obj, tmpTime);
        val val3 = twoValueDelegate.toPair(value);
        if (editLayout != null){
            editLayout!!.setFValue(val3.first, val3.second);
            return editLayout!!;
        }else {
            // Defaults are converted to floats, and decimal count and maximum value are packed
            // together into one MySize.
            val props = TwoPropertyConfig(
                twoValueDelegate.title,
                twoValueDelegate.unitText,
                twoValueDelegate.hintText,
                twoValueDelegate.labelText,
                twoValueDelegate.suffixText,
                twoValueDelegate.isEditable,
                defaultX.toFloat(),
                defaultY.toFloat(),
                MySize(twoValueDelegate.decimals, twoValueDelegate.getMaxValue())
            );
            props.showHideButton = false;
            val editLayout = EditTwoPropertiesLayout(context, layer, props);
            this.editLayout = editLayout;
            editLayout.setFValue(val3.first, val3.second);
            editLayout.setOnClickHideListener { hideEditor(this) };
            val wr = WeakReference<TwoPropertiesEditor<K, V>>(this);
            // Observation already on the property is stopped before this editor's listener is
            // added.
            NotificationCenter.stopObservingObject(obj);
            NotificationCenter.observeObject(obj, TwoValueRefreshListener(this));
            editLayout.setChangeListener(object : PointChangeListener {
                var oldValue: K? = null;
                var hadKey = false;
                // Records whether an animated property already had a keyframe at the edit time,
                // plus the value before editing, for the undo record made at drag end.
                override fun onDragStart() {
                    hadKey = false;
                    if (obj.isAnimating() && obj.findKeyframeAt(getTime()) != null){
                        hadKey = true;
                    }
                    oldValue = twoValueDelegate.valueAt(obj, getTime());
                }

                // Applied live on every step: as a keyframe at the current time if the property is
                // animated, otherwise as its plain value; nothing is added to the undo history
                // here.
                override fun onPointChanged(v1: Float, v2: Float) {
                    val frame = getTime();
                    val newValue = twoValueDelegate.fromPair(v1, v2);
                    if (obj.isAnimating()){
                        layer.putKeyframe(obj, newValue, frame, Interpolators.DEFAULT, twoValueDelegate.keyframeCreator, redrawAction);
                    }else {
                        layer.setValueAt(obj, newValue, twoValueDelegate.keyframeCreator, frame, redrawAction);
                    }
                }

                override fun onDragEnd(v1: Float, v2: Float) {
                    val frame = getTime();
                    val newValue = twoValueDelegate.fromPair(v1, v2);
                    // Throws if onDragEnd arrives without a preceding onDragStart, since oldValue
                    // is still null then.
                    val oldValue = this.oldValue!!;
                    // Turns a whole drag into one history entry, e.g. moving from (10, 20) through
                    // several points to (40, 5) records only (10, 20) to (40, 5).
                    val action = TwoValueChangeAction<K, V>(this@TwoPropertiesEditor, oldValue, newValue, obj, frame, layer, workspace, twoValueDelegate, redrawAction, this@TwoPropertiesEditor.text, getTime(), hadKey);
                    workspace.redoManager.add(action);
                }
            });
            return editLayout;
        }
    }

    fun refreshValue(){
        editLayout?.let {
            val tmpTime = currentTime;
            val value = twoValueDelegate.valueAt(obj, tmpTime);
            val val3 = twoValueDelegate.toPair(value);
            it.setFValue(val3.first, val3.second);
        }
    }

    //数据观察者
    class TwoValueRefreshListener<K, V>(editor: TwoPropertiesEditor<K, V>):NotificationCenter.ObjectObserver{
        /**
         * Weak so a discarded editor can be collected; when it is gone, the listener removes
         * itself on the next notification.
         */
        private val editorRef = WeakReference<TwoPropertiesEditor<K, V>>(editor);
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
    class TwoValueChangeAction<K, V>(pr: TwoPropertiesEditor<K, V>, val oldValue:K, val curValue:K, val animatable: AnimatableValue<K, V>, val atFrame:Double, val layer:Layer, val workspace: EditorView, val singleValueDelegate: TwoValueDelegate<K, V>, val redrawTypeOnChange:Int, val text:String, val curTime:Double, val hasAnimationKey:Boolean):UserAction(){
        val editorRef = WeakReference<TwoPropertiesEditor<K, V>>(pr)
        /**
         * Writes the final value the way the drag did, then posts a change on the property so the
         * observer reloads the fields.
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
                // With a keyframe present before the drag, its old value is written back; without
                // one, the keyframe the drag created at atFrame is removed, leaving the curve as
                // it was.
                if (hasAnimationKey){
                    layer.putKeyframe(animatable, oldValue, atFrame, Interpolators.DEFAULT, singleValueDelegate.keyframeCreator, redrawTypeOnChange)
                }else {
                    //记录编辑之前，没有key,那么就是单独的一个值。如果移除帧
                    layer.removeKeyframeAt<Any>(animatable, atFrame, redrawTypeOnChange)
                }
            }else {
                // A property that is not animated gets its old plain value back.
                layer.setValueAt(animatable, oldValue, singleValueDelegate.keyframeCreator, atFrame, redrawTypeOnChange)
            }
            NotificationCenter.postObjectChange(animatable);
        }
    }
}
