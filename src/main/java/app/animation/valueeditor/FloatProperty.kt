/*
 * Provides an abstract editor panel for one float property of a layer, handing the panel's
 * animatable out as the edited value. The first createControl call builds an
 * AnimatableFloatProperty from the animatable, redraw type, host and defaultValue2, and caches it.
 * Later calls reuse that editor and pass in only the new text and time. Subclasses supply label2,
 * used as both title and getTitle2, and description, used as label.
 */
package app.animation.valueeditor

import app.animation.animatable.FloatAnimatable
import android.content.Context
import callbacks.EditorView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.animation.keyframe.FloatKeyframeAnimation
import app.animation.animatable.AnimatableValue
import com.airbnb.lottie.model.layer.Layer
import ui.viewstack.ViewStack

abstract class FloatProperty(
   context: Context,
   layer: Layer,
   workspace: EditorView,
   defaultValue: Float,
   private val animatable: FloatAnimatable,
   private val animation: FloatKeyframeAnimation,
   propertyName: String,
   @LottieComposition.RedrawType private val redrawType : Int,
) : BaseLayerPanel(
   context, layer, workspace
), PropertyDelegate<Float, Float> {
   private val initialValue : Float

   init {
      addKey(propertyName)

      this.initialValue = defaultValue
   }
   /**
    * The text argument is ignored: every call returns the same animatable, cast unchecked to the
    * generic value type.
    */
   override fun getValue2(text: String): AnimatableValue<Any, Any> {
      @Suppress("UNCHECKED_CAST")
      return animatable as AnimatableValue<Any, Any>
   }

   abstract val label2: String

   /**
    * Open so that subclasses can convert the stored constructor default; the value read here is
    * what a newly built editor starts with.
    */
   open val defaultValue2: Float
      get() = initialValue

   override fun createControl(text: String?, curTime: Double): ViewStack.Screen {
      // Both the cached and the new path force text with !!, so a null text throws on either one.
      val existing = cachedProvider
      if (existing != null) {
         return existing.showEditor(text!!, curTime)
      }

      val provider = AnimatableFloatProperty(
         animatable, context, layer, redrawType, host,
         defaultValue2, this,
      )
      cachedProvider = provider
      return provider.showEditor(text!!, curTime)
   }

   override val keyframeCreator: Layer.IKeyframeCreator<Float>
      @Suppress("UNCHECKED_CAST")
      get() = Layer.g0 as Layer.IKeyframeCreator<Float>

   override val isEditable: Boolean
      get() = false

   override val title: String
      get() = label2

   override fun getTitle2(): String {
      return label2
   }

   override val label: String
      get() = description

   override val hint: String
      get() = ""

   abstract val description :String

   override val defaultScale: Float
      get() = super.defaultScale

   private var cachedProvider: AnimatableFloatProperty<Float, Float>? = null

   override fun close() {
      super.close()
   }
}
