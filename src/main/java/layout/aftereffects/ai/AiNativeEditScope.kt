/*
 * Groups one Lottie composition with its model, undo history, full and selected layer lists, and
 * an alive callback that is evaluated each time it is called.
 */
package layout.aftereffects.ai

import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.CompositionModel
import com.elrirel.utils.undos.MyUndoManager

data class AiNativeEditScope(
    val composition: LottieComposition,
    val model: CompositionModel,
    val history: MyUndoManager,
    val layers: List<Layer>,
    val selected: List<Layer>,
    val alive: () -> Boolean,
)
