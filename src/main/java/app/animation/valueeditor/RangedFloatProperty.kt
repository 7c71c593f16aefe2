/*
 * Maps a float bounded by getMinValue and getMaxValue onto a 0 to 100 percent scale for editing.
 * toPercent and valueAtPercent convert between the two scales. normalizeValue clamps when
 * isClamped is true and rounds to scaleBit decimal places. The text adapters show the real value
 * with one decimal and turn typed text back into a percent, while rangeInfo steps a percent by
 * scale.
 */
package app.animation.valueeditor

import app.animation.animatable.FloatAnimatable
import android.content.Context
import android.widget.TextView
import app.async.Predicate
import app.async.TriFunction
import app.util2.AppLogger
import app.util2.AppUtils
import callbacks.EditorView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.animation.keyframe.FloatKeyframeAnimation
import com.airbnb.lottie.model.layer.Layer
import callback.ResultCallback

abstract class RangedFloatProperty(
   context: Context, layer: Layer, workspace: EditorView,
   realDefaultValue: Float, animatable: FloatAnimatable, animation: FloatKeyframeAnimation,
   propertyName: String,
   @LottieComposition.RedrawType redrawType :Int,
   private val scaleBit :Int,
) : FloatProperty(
   context, layer, workspace, realDefaultValue,
   animatable, animation, propertyName, redrawType) {
   abstract fun getCurrentValue(): Float
   abstract fun getMaxValue(): Float
   abstract fun getMinValue(): Float



   override val defaultValue2: Float
      get() = toPercent(super.defaultValue2)

   /**
    * real value into percent value
    */
   open fun toPercent(value: Float): Float {
      // Example with min 10 and max 30: value 15 gives (15 - 10) / 20 * 100 = 25, and
      // valueAtPercent(25) returns 15.
      return (value - getMinValue()) / (getMaxValue() - getMinValue()) * 100
   }

   /**
    * real value into percent value
    */
   override fun valueToPercent(value: Float): Float {
      return toPercent(value)
   }

   override fun valueAtPercent(value: Float): Float {
      return normalizeValue(value / 100 * (getMaxValue() - getMinValue()) + getMinValue())
   }

   /**
    * Clamping applies only when isClamped is true, and the out-of-range value is logged first; a
    * negative scaleBit skips rounding.
    */
   fun normalizeValue(value: Float): Float {
      var tValue = value
      if (isClamped()) {
         if (tValue < getMinValue()) {
            AppLogger.error("Singlefloat", "real value:$tValue is < min:" + getMinValue())
            tValue = getMinValue()
         } else if (tValue > getMaxValue()) {
            AppLogger.error("Singlefloat", "real value:$tValue is >max:" + getMaxValue())
            tValue = getMaxValue()
         }
      }
      if (scaleBit >= 0) {
         tValue = AppUtils.roundFloat(tValue, scaleBit)
      }
      return tValue
   }

   /**
    * Evaluated once at construction: the current value as a percent of the range span, without
    * subtracting min, e.g. current 4 on a range of 10 to 30 gives 20.
    */
   open val scale :Float = getCurrentValue() / (getMaxValue() - getMinValue()) * 100





   abstract fun isClamped(): Boolean

   override val rangeInfo :TriFunction<Float, Float, Boolean>?
      get() {
         // With clamping, a step up from 98 with scale 5 stops at 100, and a step down from 3
         // stops at 0.
         return TriFunction { t: Float, dir:Boolean ->
            if (dir) {
               var value = t + scale
               if (isClamped() && value > 100f) {
                  value = 100f
               }
               return@TriFunction value
            } else {
               var value = t - scale
               if (isClamped() && value < 0) {
                  value = 0f
               }
               return@TriFunction value
            }
         }
      }

   override val defaultValue: Float
      get() = 100f

   override val textAdapter: ResultCallback<TextView, Float>?
      get() {
         return ResultCallback { editor: TextView, value: Float ->
            val realValue = value / 100 * (getMaxValue() - getMinValue()) + getMinValue()
            val changedValue = normalizeValue(realValue)
            editor.text = String.format("%.1f", changedValue)
         }
      }

   override val textReverseAdapter: Predicate<Float, TextView>?
      get() = Predicate { editor: TextView ->
         val str = editor.text!!.toString()
         // Typed text is read as a real value, not a percent; if clamping changes it, the field is
         // rewritten, e.g. 40 on a clamped 10 to 30 range shows 30.0 and returns 100.
         val value = AppUtils.parseFloatOrZero(str)
         val changed = normalizeValue(value)
         val changedValue = (changed - getMinValue()) / (getMaxValue() - getMinValue()) * 100
         if (value != changed) {
            editor.text = String.format("%.1f", changed)
         }
         changedValue
      }
}
