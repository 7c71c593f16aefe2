/*
 * Orders Lottie layers by score so selected layers come first, then the host's last-focused layer,
 * then all others.
 */
package layout.aftereffects.ai

import com.airbnb.lottie.model.layer.Layer

class LayerSelectionComparator(
    private val selectedLayers: List<Layer>,
    private val host: AiEditHost,
) : Comparator<Layer> {
    override fun compare(
        a: Layer,
        b: Layer,
    ): Int {
        fun score(l: Layer): Int =
            when {
                selectedLayers.contains(l) -> 2
                // Identity match; for example a selected layer scores 2 against the focused
                // layer's 1, so it sorts first.
                l === host.getLastFocus()?.layer -> 1
                else -> 0
            }
        // Higher scores sort first.
        return compareValues(score(b), score(a))
    }
}
