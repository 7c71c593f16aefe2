/*
 * Edits a Point3D rotation of a layer at a given time through an Edit3DRotationLayout, which is
 * created on the first showEditor call and reused afterwards. Each drag movement writes the new
 * point straight into the layer: as a keyframe when the animatable is animating, through
 * setValueAt otherwise. Drag end then adds one Rotation3DAction, holding the drag's start and end
 * values, to the workspace's redo manager. A weakly held RefreshListener updates the layout when
 * the animatable posts a change. refresh and the drag callbacks read time, so showEditor must run
 * first to set the frame.
 */
package app.animation.valueeditor

import analytics.NotificationCenter
import callbacks.EditorView
import com.airbnb.lottie.LottieComposition
import app.animation.animatable.AnimatableValue
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.persist.Point3D
import com.elrirel.utils.UserAction
import interpolation.Interpolators
import layout.ae.ui.animationassistlayout.Edit3DRotationLayout
import layout.ae.ui.animationassistlayout.Point3ChangeListener
import java.lang.ref.WeakReference
import ui.viewstack.ViewStack

class Rotation3DProperty(
   val animatable: AnimatableValue<Point3D, Point3D>,
   val layer: Layer,
   @LottieComposition.RedrawType val redrawTypeOnChange : Int,
   val workspace: EditorView,
) {
   private var layout: Edit3DRotationLayout? = null
   var text : String
      private set

init {
   text = ""
}

   fun showEditor(
      text: String,
      tmpTime: Double,
   ): ViewStack.Screen {
      this.text = text
      // The change listener reads time when each callback runs, so a reused layout edits the frame
      // from the most recent showEditor call.
      time = tmpTime
      val currentValue = animatable.getValueAtTime(time)
      val x = currentValue?.x ?: 0f
      val y = currentValue?.y ?: 0f
      val z = currentValue?.z ?: 0f
      // The reuse path returns before the observer and change listener are registered, so they are
      // set up only once per layout.
      if (layout != null) {
         layout?.setValue(x, y, z)
         return layout!!
      }
      layout = Edit3DRotationLayout(
         workspace.activity, layer,
      )
      layout?.setValue(x, y, z)
      layout?.setOnClickHideListener {
         workspace.settings.pop()
      }
      NotificationCenter.stopObservingObject(animatable)
      // The listener holds only a weak reference, so the registration does not keep this property
      // reachable.
      NotificationCenter.observeObject(animatable, RefreshListener(this))
      layout!!.setChangeListener(object : Point3ChangeListener {
         var startValue: Point3D? = null
         // Decides which branch undo takes: with a key at this frame, undo writes the old value
         // back; without one, it takes the removeKeyframeAt path.
         var hadKey = false
         // Records the start value and the key state for the undo entry built in onDragEnd.
         override fun onDragStart() {
            hadKey = false
            if (animatable.isAnimating()) {
               val key = animatable.findKeyframeAt(time)
               if (key != null) {
                  hadKey = true
               }
            }
            startValue = animatable.getValueAtTime(time)
         }

         // Writes every movement directly; no undo entry is added until onDragEnd.
         override fun onPointChanged(x: Float, y: Float, z: Float) {
            val frame = time
            val newValue = Point3D(x, y, z)
            if (animatable.isAnimating()) {
               layer.putKeyframe(
                  animatable,
                  newValue,
                  frame,
                  Interpolators.interpolator, Layer.g0 as Layer.IKeyframeCreator<Point3D>,
                  redrawTypeOnChange,
               )
            } else {
               layer.setValueAt(
                  animatable,
                  newValue, Layer.g0 as Layer.IKeyframeCreator<Point3D>, frame, redrawTypeOnChange,)
            }
         }

         override fun onDragEnd(x: Float, y: Float, z: Float) {
            val frame = time
            val newValue = Point3D(x, y, z)
            // startValue is set only in onDragStart, so a drag end without a prior start throws on
            // the !!.
            val action: UserAction = Rotation3DAction(
               this@Rotation3DProperty,
               startValue!!,
               newValue,
               animatable,
               frame,
               layer,
               workspace,
               redrawTypeOnChange,
               this@Rotation3DProperty.text,
               frame,
               hadKey,
            )
            workspace.redoManager.add(action)
         }
      })
      return layout!!
   }
   class RefreshListener(pr:Rotation3DProperty) : NotificationCenter.ObjectObserver {
      private val ownerRef = WeakReference(pr)

      override fun onObjectNotification(
         target: Any?,
         para: Map<String, Any>?,
      ) {
         val owner = ownerRef.get()
         if (owner != null) {
            owner.refresh()
         } else {
            // Once the owner has been collected, the listener unregisters itself on its next
            // notification.
            NotificationCenter.removeObjectObserver(this)
         }
      }
   }

   fun refresh() {
      // Unlike showEditor, a null value here throws rather than falling back to zeros; applyValue
      // does nothing before the layout exists.
      val value = animatable.getValueAtTime(time)!!
      applyValue(value)
   }
   fun applyValue(point3D: Point3D) {
      val editor = layout
      if( editor!= null){
         editor.setValue(point3D.x,point3D.y,point3D.z)
      }
   }
   var time :Double = 0.0
      private set
   class Rotation3DAction(
      pr:Rotation3DProperty,
      private val oldValue: Point3D,
      private val curValue: Point3D,
      private val animatable: AnimatableValue<Point3D, Point3D>,
      private val atFrame: Double,
      private val layer: Layer,
      private val workspace: EditorView,
      private val redrawTypeOnChange : Int,
      private val text :String,
      private val curTime :Double,
      private val hasAnimationKey :Boolean,
      ) : UserAction() {
      private val ownerRef = WeakReference(pr)

      override fun perform() {
         // Both perform and undo first pass the frame, converted with toTimelineTime, to setZoom.
         workspace.setZoom(layer.toTimelineTime(atFrame))
         if (animatable.isAnimating()) {
            layer.putKeyframe(
               animatable, curValue, atFrame, Interpolators.interpolator,
               Layer.g0 as Layer.IKeyframeCreator<Point3D>, redrawTypeOnChange,
            )
         } else {
            layer.setValueAt(
               animatable,
               curValue, Layer.g0 as Layer.IKeyframeCreator<Point3D>, atFrame, redrawTypeOnChange,
            )
         }
         // Posts a change for the animatable, the object RefreshListener observes, so an open
         // layout can show the reapplied value.
         NotificationCenter.postObjectChange(animatable)
      }

      override fun undo() {
         workspace.setZoom(layer.toTimelineTime(atFrame))
         // Whether the animatable is animating is checked when undo runs, not when the action was
         // recorded; if it isn't, the old value goes back through setValueAt.
         if (animatable.isAnimating()) {
            if (hasAnimationKey) {
               layer.putKeyframe(
                  animatable, oldValue, atFrame, Interpolators.interpolator,
                  Layer.g0 as Layer.IKeyframeCreator<Point3D>,
                  redrawTypeOnChange,
               )
            } else {
               layer.removeKeyframeAt<Any>(animatable, atFrame, redrawTypeOnChange)
            }
         } else {
            layer.setValueAt(
               animatable,
               oldValue, Layer.g0 as Layer.IKeyframeCreator<Point3D>,  atFrame, redrawTypeOnChange)
         }
         NotificationCenter.postObjectChange(animatable)
      }
   }
}
