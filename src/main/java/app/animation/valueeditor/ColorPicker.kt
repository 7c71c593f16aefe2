/*
 * Shows a color editor for an integer-valued animated property and turns the user's edits into
 * undoable changes on the layer. showColorEditor reuses or builds an EditColorLayout and attaches
 * a listener. That listener records the old color, the editing frame and whether a keyframe exists
 * there, writes previews live, and on apply pushes a ColorChangeAction to the workspace redo
 * manager. The action's perform and undo write through Layer and post a change for the animatable,
 * and ColorChangeListener copies the animation's current value back into the open layout.
 */
package app.animation.valueeditor

import android.content.Context
import android.graphics.Color
import analytics.NotificationCenter
import app.animation.animatable.IntegerAnimatable
import callbacks.EditorView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.animation.keyframe.IntegerKeyframeAnimation
import com.airbnb.lottie.model.layer.Layer
import com.elrirel.R
import com.elrirel.utils.UserAction
import java.lang.ref.WeakReference
import interpolation.Interpolators
import layout.ae.ui.animationassistlayout.EditColorLayout
import ui.viewstack.ViewStack

class ColorPicker(val animatable: IntegerAnimatable, private val animation: IntegerKeyframeAnimation,
                  val layer: Layer, private val hasAlpha: Boolean,
                  val workspace: EditorView, val context: Context,
                  @LottieComposition.RedrawType val redrawType: Int) {
    /**
     * Created on the first showColorEditor call and reused after that; its listeners are attached
     * only when it is created.
     */
    private var colorLayout: EditColorLayout? = null
    var currentTime = 0.0
        private set
    private var text: String = ""
    /**
     * Falls back to Color.WHITE when getCurrentValue returns null.
     */
    private val color: Int
        get(){
            val integer = animation.getCurrentValue()
            return integer ?: Color.WHITE
        }
    fun showColorEditor(text: String,time: Double):ViewStack.Screen {
        this.text = text
        currentTime = time
        val currentColor:Int = color
        val int = colorLayout
        // On reuse only the color, the title and the sucker listeners are refreshed; the observer
        // and change listener attached at creation stay in place.
        if(int != null){
            int.currentColor = currentColor
            int.title = context.getString(R.string.color)
            int.registerSuckerListeners()
            return int
        }
        val colorPickerLayout = EditColorLayout(context, context.getString(R.string.color),
                hasAlpha)
        colorLayout = colorPickerLayout
        colorPickerLayout.hasClearButton = true
        colorPickerLayout.currentColor = currentColor
        colorPickerLayout.setOnClickHideListener {
            workspace.settings.reset()
        }
        NotificationCenter.stopObservingObject(animatable)
        // The observer holds the picker only weakly, so registering it does not keep the picker
        // alive.
        NotificationCenter.observeObject(animatable, ColorChangeListener(this))
        colorPickerLayout.setiChangeColorListener(object : EditColorLayout.ColorChangeListener{
            var oldValue = 0
            var atFrame = 0.0
            var hasColorKey = false
            // Takes a snapshot of what undo will need: the current color, the editing frame, and
            // whether a keyframe already exists at that frame, which is checked only while the
            // property is animating.
            override fun onColorSelectionEnd() {
                hasColorKey = false
                oldValue = color
                atFrame = layer.getEditingTime()
                val animatable = animatable
                if(animatable.isAnimating){
                    hasColorKey = animatable.findKeyframeAt(atFrame)!=null
                }
            }

            // Previews are written straight to the layer without an undo entry: an animating
            // property gets a linear keyframe at the editing time, a static one gets a direct
            // value.
            override fun onColorPreview(color: Int) {
                val time = layer.getEditingTime()
                if(animatable.isAnimating){
                    layer.putKeyframe(animatable, color, time, Interpolators.linear,
                    Layer.g0 as Layer.IKeyframeCreator<Int>,redrawType)
                }else{
                    layer.setValueAt(animatable, color, Layer.g0 as Layer.IKeyframeCreator<Int>,
                    time,redrawType)
                }
                if(!animatable.isAnimating){
                }
            }

            // Uses the frame captured at selection end, so it matches the keyframe check.
            override fun onColorApplied(color: Int) {
                workspace.redoManager.add(
                    ColorChangeAction(
                        this@ColorPicker,
                        oldValue,
                        color,
                        animatable,
                        atFrame,
                        layer,workspace,redrawType,text,
                        currentTime,hasColorKey))
            }
        })
        return colorPickerLayout
    }
    /**
     * Runs when ColorChangeListener receives the change that perform or undo posts, so the open
     * layout follows the animation's current value.
     */
    fun syncColorFromAnimation() {
        colorLayout?.run {
            val color = this@ColorPicker.animation.getCurrentValue()
            currentColor = color!!
        }
    }

    // Holds the picker weakly and unregisters itself once the picker is gone.
    class ColorChangeListener(pr:ColorPicker): NotificationCenter.ObjectObserver{
        val owner = WeakReference<ColorPicker>(pr)
        override fun onObjectNotification(obj: Any?, params: Map<String, Any?>?) {
            val pr = owner.get()
            if(pr != null){
                pr.syncColorFromAnimation()
            }else{
                NotificationCenter.removeObjectObserver(this)
            }
        }
    }
    /**
     * Holds both colors and the captured frame, so the edit can be replayed or reverted on its
     * own.
     */
    class ColorChangeAction(pr:ColorPicker,
                            val oldValue: Int,
                            val curValue: Int, val animatable: IntegerAnimatable,
                            val atFrame: Double, val layer: Layer, val workspace: EditorView,
                            val redrawTypeOnChange: Int,
                            val text:String,
                            val curTime:Double,val hasColorKey:Boolean): UserAction(){
        val owner = WeakReference<ColorPicker>(pr)

        override fun perform() {
            // Sets workspace.zoom from the edited frame, converted by toTimelineTime, before
            // writing.
            workspace.zoom = layer.toTimelineTime(atFrame)
            if (animatable.isAnimating) {
                layer.putKeyframe(animatable, curValue, atFrame,
                    Interpolators.linear, Layer.g0 as Layer.IKeyframeCreator<Int>,
                    redrawTypeOnChange)
            } else {
                layer.setValueAt(animatable, curValue,
                    Layer.g0 as Layer.IKeyframeCreator<Int>, atFrame,
                    redrawTypeOnChange)
            }

            // Posting the change lets ColorChangeListener refresh a picker that is still open.
            NotificationCenter.postObjectChange(animatable)
        }

        override fun undo() {
            workspace.zoom = layer.toTimelineTime(atFrame)
            if (animatable.isAnimating) {
                // Example: at frame 12 with no keyframe before the edit, perform added one, so
                // undo removes it; if a keyframe already existed there, undo writes oldValue back
                // into it.
                if(hasColorKey) {
                    layer.putKeyframe(animatable, oldValue, atFrame,
                        Interpolators.linear, Layer.g0 as Layer.IKeyframeCreator<Int>,
                        redrawTypeOnChange)
                }else{
                    layer.removeKeyframeAt<Any>(animatable, atFrame,redrawTypeOnChange)
                }
            } else {
                // A static property just gets its previous value back.
                layer.setValueAt(animatable, oldValue,
                    Layer.g0 as Layer.IKeyframeCreator<Int>, atFrame,
                    redrawTypeOnChange)
            }
            NotificationCenter.postObjectChange(animatable)
        }
    }
}
