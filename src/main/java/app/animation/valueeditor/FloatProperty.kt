package app.animation.valueeditor

import app.animation.animatable.f_2
import android.content.Context
import callbacks.EditorView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.animation.keyframe.FloatKeyframeAnimation
import app.animation.animatable.AnimatableValue
import com.airbnb.lottie.model.layer.Layer
import ui.viewstack.ViewStack

/**
 * A float property panel that hands editing to one AnimatableFloatProperty, created on first use
 * and then cached.
 */
abstract class FloatProperty(
   context: Context,
   layer: Layer,
   workspace: EditorView,
   defaultValue: Float,
   private val animatable: f_2,
   private val animation: FloatKeyframeAnimation,
   propertyName: String,
   @LottieComposition.RedrawType private val redrawType : Int,
) : BaseLayerPanel(
   context, layer, workspace
), PropertyDelegate<Float, Float> {
   private val defaultValue : Float

   /**
    * The property key is registered before the default value is stored.
    */
   init {
      addKey(propertyName)

      this.defaultValue = defaultValue
   }
   override fun getValue2(text: String): AnimatableValue<Any, Any> {
      @Suppress("UNCHECKED_CAST")
      return animatable as AnimatableValue<Any, Any>
   }

   abstract val label2: String

   /**
    * Subclasses may convert this value; RangedFloatProperty passes a percent to the editor.
    */
   open val defaultValue2: Float
      get() = defaultValue

   override fun showEditor(text: String?, curTime: Double): ViewStack.Screen {
      // The provider is reused on later calls with the new time. A null text throws in both paths.
      val existing = cachedProvider
      if (existing != null) {
         return existing.showEditor(text!!, curTime)
      }

      val provider = AnimatableFloatProperty(
         animatable, mContext, mLayer, redrawType, workspace,
         defaultValue2, this,
      )
      cachedProvider = provider
      return provider.showEditor(text!!, curTime)
   }

   override fun getKeyframeCreator(): Layer.IKeyframeCreator<Float> {
      @Suppress("UNCHECKED_CAST")
      return Layer.g0 as Layer.IKeyframeCreator<Float>
   }

   override fun isEditable(): Boolean {
      return false
   }

   override fun getTitle(): String {
      return label2
   }

   override fun getTitle2(): String {
      return label2
   }

   override fun getLabel(): String {
      return description
   }

   override fun getHint() : String {
      return ""
   }

   abstract val description :String

   override val defaultScale: Float
      get() = super.defaultScale

   private var cachedProvider: AnimatableFloatProperty<Float, Float>? = null

   override fun close() {
      super.close()
   }
}
