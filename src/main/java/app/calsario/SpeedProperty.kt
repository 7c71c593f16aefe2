/*
 * Configures a clamped float editor for a layer's playback speed, bound to
 * layer.varibleSpeedAndCreateIfNull and layer.videoSpeedAnimation. The range is fixed from 0.1 to
 * 8. Instead of the speed number, the value label shows the layer's duration formatted by
 * TimeFormats.formatMillisAsHms.
 */
package app.calsario

import app.animation.valueeditor.RangedFloatProperty
import app.async.Predicate
import app.util2.AppLogger
import app.util2.TimeFormats
import callbacks.EditorView
import com.airbnb.lottie.model.layer.Layer
import com.elrirel.R

class SpeedProperty(
    layer: Layer,
    workspace: EditorView
) : RangedFloatProperty(
    workspace.currentActivity,
    layer,
    workspace, 1f, layer.varibleSpeedAndCreateIfNull, layer.videoSpeedAnimation, workspace.currentActivity.getString(R.string.speed), 1, 1) {
    companion object {
        // The label shows the layer's resulting duration rather than the speed value itself.
        private fun formatDuration(t: SpeedProperty, value: Float?): String {
            // The localized duration label is prefixed to the layer's duration, which is read each
            // time the label is built.
            return t.host.currentActivity.getString(R.string.tools_layerduration) + TimeFormats.formatMillisAsHms(t.layer.getDuration())
        }
    }

    override val description: String get() {
        return host.currentActivity.getString(R.string.speed)
    }

    override val label2: String get() {
        return host.currentActivity.getString(R.string.speed)
    }

    override fun isClamped(): Boolean {
        return true
    }

    override fun getCurrentValue(): Float {
        return 0.1f
    }

    override fun getMaxValue(): Float {
        return 8f
    }

    override fun getMinValue(): Float {
        return 0.1f
    }

    /**
     * Each access creates a new Predicate, and each one formats through formatDuration with this
     * panel.
     */
    override val labelValue: Predicate<String, Float>? get() {
        return Predicate { formatDuration(this, it) }
    }

    override fun close() {
        super.close()
        AppLogger.error("speed", "speed hide")
    }

}
