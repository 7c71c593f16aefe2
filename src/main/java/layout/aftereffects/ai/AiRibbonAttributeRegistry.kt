package layout.aftereffects.ai

import com.airbnb.lottie.model.layer.ImageLayer
import com.airbnb.lottie.model.layer.Layer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import layout.ae.ai.motion.MotionRejected
import layout.ae.ui.EditorActivity
import layout.ae.ui.motionpath.RibbonScrollPanel
import ae.melvinor.ResourceHolder
import ribbon.RibbonConfig
import ribbon.RibbonStore

/**
 * Exposes the ribbon settings of an image layer as recordable attributes.
 *
 * Values are read through [RibbonStore.loadConfig]; writes mutate the loaded config and are stored
 * through [commitAttributes].
 */
object AiRibbonAttributeRegistry {

    // Snapshot of the whole ribbon state (json, static-map flag, 3D, mute), so a rollback can
    // restore every sibling attribute, not just the edited field.
    private fun capture(layer: ImageLayer): String {
        val obj = JsonObject()
        obj.addProperty("json", RibbonStore.readJson(layer))
        obj.addProperty("hasStaticMap", layer.getLayerState().name2value != null)
        obj.addProperty("mode3D", layer.is3D())
        obj.addProperty("mute", layer.isMuted)
        return obj.toString()
    }

    private fun restore(layer: ImageLayer, json: String) {
        val obj = JsonParser.parseString(json).asJsonObject
        // 3D mode is restored before the json, in the order the snapshot is replayed.
        layer.set3DMode(obj.get("mode3D").asBoolean)
        val j = obj.get("json")
        RibbonStore.storeJson(layer, if (j.isJsonNull) null else j.asString)
        // The static map is cleared only if the snapshot had none and it is now empty, so a map
        // that gained entries since the capture is kept.
        if (!obj.get("hasStaticMap").asBoolean && layer.getLayerState().name2value?.isEmpty() == true) {
            layer.getLayerState().name2value = null
        }
        layer.isMuted = obj.get("mute").asBoolean
    }

    // Attribute accessors on the loaded config:
    //  * enabled ← mirrored
    //  * loop    ← enabled
    //  * speed   ← speed (px/s; the sign gives the direction)
    //  * height  ← height
    private fun getEnabled(config: RibbonConfig): Any? = config.mirrored
    private fun getLoop(config: RibbonConfig): Any? = config.enabled
    private fun getSpeed(config: RibbonConfig): Any? = config.speed
    private fun getHeight(config: RibbonConfig): Any? = config.height

    // Setters return whether the change has to be committed to the layer; for the enable bit
    // that is the case only when it is switched on.
    private fun setEnabled(config: RibbonConfig, value: Any): Boolean {
        config.mirrored = value as Boolean
        // The return value is the new flag, so switching off stores the config without a commit.
        return config.mirrored
    }

    private fun setLoop(config: RibbonConfig, value: Any): Boolean { config.enabled = value as Boolean; return false }
    private fun setSpeed(config: RibbonConfig, value: Any): Boolean { config.speed = value as Float; return false }
    private fun setHeight(config: RibbonConfig, value: Any): Boolean { config.height = value as Float; return false }

    private fun getBorder(config: RibbonConfig): Any? = config.clipToBounds

    // With media resources the border is only stored. Otherwise the ribbon is switched on and
    // committed, which is refused for a layer that already holds ribbon json.
    private fun setBorder(layer: ImageLayer, config: RibbonConfig, value: Any): Boolean {
        config.clipToBounds = value as Boolean
        // Once media resources exist, no commit follows and the ribbon state is left as it is.
        if (config.resourceIds.isNotEmpty()) return false
        if (RibbonStore.readJson(layer) != null) {
            throw MotionRejected("attribute_invalid_value")
        }
        config.mirrored = true
        return true
    }

    // Stores the config. A commit also applies auto scroll, and when the layer's resource is
    // bound for the first time the layer gets muted.
    private fun commitAttributes(
        layer: ImageLayer,
        holder: ResourceHolder,
        config: RibbonConfig,
        shouldCommit: Boolean,
    ) {
        // Committing auto scroll requires a 3D layer; the check runs before anything is stored, so
        // a refused commit leaves the layer untouched.
        if (shouldCommit && config.autoScroll && !layer.is3D()) {
            throw MotionRejected("attribute_invalid_value")
        }
        // A layer with neither media resources nor ribbon json is treated as newly bound, and the
        // layer's own resource id becomes its only media resource.
        val currentAdded = config.resourceIds.isEmpty() && RibbonStore.readJson(layer) == null
        if (currentAdded) {
            config.resourceIds = longArrayOf(holder.id)
        }
        if (shouldCommit) {
            layer.set3DMode(config.autoScroll)
        }
        RibbonStore.store(layer, config)
        // Muting follows the store and happens only on a committed first binding, not on a plain
        // value change.
        if (shouldCommit && currentAdded) layer.isMuted = true
    }

    fun collect(layer: Layer, alive: () -> Boolean): List<AnimatedAttribute> {
        val image = layer as? ImageLayer ?: return emptyList()
        val clip = image.audioResource ?: return emptyList()
        val holder = clip.getResource()
        // Music, time-stretched, audio-only holders and ids of zero or below offer no ribbon
        // attributes.
        if (image.isMusicOrTimeStretched || holder.isAudio() || holder.id <= 0L) {
            return emptyList()
        }
        // A layer whose ribbon state can't be loaded offers no attributes.
        val config = try {
            // Loading validates the stored config, so a bad entry is caught here too and yields an
            // empty list.
            RibbonStore.loadConfig(image)
        } catch (e: RuntimeException) {
            return emptyList()
        }
        val spec = AttributeSpec.FACTORY
        return buildList {
            add(bind(image, holder, alive, "enabled", "启用飘带", spec.booleanSpec(), AiRibbonAttributeRegistry::getEnabled, AiRibbonAttributeRegistry::setEnabled))
            add(bind(image, holder, alive, "height", "飘带高度",
                spec.scaledNumberSpec(1f, 200f, "% of composition height", scale = 100f), AiRibbonAttributeRegistry::getHeight, AiRibbonAttributeRegistry::setHeight))
            add(bind(image, holder, alive, "speed", "飘带速度和方向",
                spec.scaledNumberSpec(-4000f, 4000f, "px/s (+ 正向，− 反向)"), AiRibbonAttributeRegistry::getSpeed, AiRibbonAttributeRegistry::setSpeed))
            add(bind(image, holder, alive, "loop", "飘带循环", spec.booleanSpec(), AiRibbonAttributeRegistry::getLoop, AiRibbonAttributeRegistry::setLoop))
            // The border entry is hidden for a layer that has ribbon json but no media resources.
            if (config.resourceIds.isNotEmpty()
                || RibbonStore.readJson(image) == null) {
                add(bind(image, holder, alive, "border", "飘带胶片边框", spec.booleanSpec(), AiRibbonAttributeRegistry::getBorder) { next, value ->
                    setBorder(image, next, value)
                })
            }
        }
    }

    private fun bind(
        layer: ImageLayer, holder: ResourceHolder, alive: () -> Boolean, name: String, label: String,
        spec: AttributeSpec,
        read: (RibbonConfig) -> Any?,
        write: (RibbonConfig, Any) -> Boolean,
    ) = AnimatedAttribute(
        layer, "layer:" + layer.getLayerId() + "/attribute:ribbon/" + name, label, null, spec,
        // Available while the caller is alive and the layer still plays the same resource.
        alive = {
            alive() && layer.audioResource?.getResource() === holder
                && !layer.isMusicOrTimeStretched
        },
        navigation = { editor: EditorActivity -> RibbonScrollPanel.open(editor.requireContext(), layer, editor) },
        staticAccess = StateBinding(
            { read(RibbonStore.loadConfig(layer)) },
            // Only a changed value is written and committed.
            { value: Any ->
                val config = RibbonStore.loadConfig(layer)
                // Equality uses the boxed values, so a Float compared with a Double of the same
                // number still counts as a change.
                if (read(config) != value) {
                    commitAttributes(layer, holder, config, write(config, value))
                }
            },
            { capture(layer) },
            { json: String -> restore(layer, json) },
        ),
    )
}
