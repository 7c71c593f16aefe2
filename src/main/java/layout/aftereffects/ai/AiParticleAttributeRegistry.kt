/*
 * Builds the list of editable particle attributes for one particle layer, each an
 * AnimatedAttribute with a stable string id, a codec that converts between JSON and the stored
 * value, a liveness check and undo capture/restore hooks. createParticleAttributes is the single
 * entry point: it gates on the composition, then adds entries in a fixed order through
 * addAnimatedAttribute (values that may be keyframed), addAttributeEntry (plain values) and
 * addEnumGatedAttribute (values tied to one emitter type). Every entry's change hook goes through
 * markStateModified, so the particle state and the layer are both flagged dirty. Snapshots are
 * JSON strings produced and parsed by the snapshotState/restoreState pairs, which read values back
 * by the runtime type of the current value.
 */
package layout.aftereffects.ai

import android.util.Pair
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.ObservableProperty
import com.airbnb.lottie.model.layer.CompositionModel
import com.airbnb.lottie.persist.AnimatableState
import com.airbnb.lottie.persist.ParticleSystemState
import com.airbnb.lottie.persist.Point3D
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import layout.ae.ai.motion.MotionRejected
import app.particle.ParticleLayer
import app.particle.ParticleSystem
import app.util2.ObjectSerializer

object AiParticleAttributeRegistry {
    /**
     * Roughly 180/π, used as a scale so values stored in radians are shown as degrees; for example
     * 1.5708 stored becomes about 90 when shown.
     */
    private val RAD_TO_DEG = 57.29578f

    /**
     * Returns a fresh list on every call; the entries hold lambdas over the layer's current system
     * and state, so their alive checks report stale entries after the layer, its system or its
     * view changes.
     */
    fun createParticleAttributes(layer: ParticleLayer): List<AnimatedAttribute> {
        val composition = layer.composition
        val view = composition.getActiveComposite()
        // Attributes are built only when composition.has3DLayers() holds and the layer belongs to the
        // composition's current view; otherwise the list is empty.
        if (!composition.has3DLayers() || layer.getContainerParent() !== view) {
            return emptyList()
        }
        // A layer without a particle system yields no attributes, not an error.
        val particleSystem = layer.particleSystem ?: return emptyList()
        val particleState = particleSystem.particleState
        // Evaluated lazily on every alive check rather than once, so an entry stops being live as
        // soon as the composition closes, the layer leaves the view or its system or state object
        // is replaced.
        val layerSelected = {
            isLayerSelected(
                composition = composition,
                particleLayer = layer,
                particleSystem = particleSystem,
                particleState = particleState,
                view = view
            )
        }
        val attributes = ArrayList<AnimatedAttribute>()
        // One range spec instance shared by the rotation entry; with RAD_TO_DEG as scale, an
        // entered range of [-90, 90] degrees is stored as about [-1.5708, 1.5708].
        val rotationRange = createRangeAttribute(-7_200f, 7_200f, "degrees min/max", RAD_TO_DEG)
        // Keys are the decimal strings of the stored Int emitter values; insertion order is kept
        // by the LinkedHashMap and is the order offered as choices.
        val emitterTypeValues = linkedMapOf(
            "1" to "长方体",
            "2" to "球体",
            "3" to "圆柱",
            "4" to "点",
            "5" to "圆锥",
            "6" to "半球"
        )

        // Position, max count and spawn rate use the same spec for static and keyframed forms, so
        // only the animation toggle changes which entry is produced.
        addAnimatedAttribute(
            particleLayer = layer,
            attributes = attributes,
            state = particleState,
            validSelection = layerSelected,
            name = "position",
            stateKey = "partcile_pos",
            title = "粒子发射位置",
            dynamicItem = particleSystem.positionParam,
            readStatic = { particleState.pos },
            numberState = AttributeSpec.FACTORY.point3dSpec(-1_000f, 1_000f, "world XYZ"),
            animatedState = AttributeSpec.FACTORY.point3dSpec(-1_000f, 1_000f, "world XYZ")
        )
        addAnimatedAttribute(
            particleLayer = layer,
            attributes = attributes,
            state = particleState,
            validSelection = layerSelected,
            name = "maxCount",
            stateKey = "max_particle_count",
            title = "最大粒子数量",
            dynamicItem = particleSystem.maxParticleCountParam,
            readStatic = { particleState.max_particle_count },
            numberState = AttributeSpec.FACTORY.scaledNumberSpec(1f, 10_000_000f, "count", integer = true),
            animatedState = AttributeSpec.FACTORY.scaledNumberSpec(1f, 10_000_000f, "count", integer = true)
        )
        addAnimatedAttribute(
            particleLayer = layer,
            attributes = attributes,
            state = particleState,
            validSelection = layerSelected,
            name = "spawnRate",
            stateKey = "spawn_rate",
            title = "粒子发射率",
            dynamicItem = particleSystem.spawnRateParam,
            readStatic = { particleState.spawn_rate },
            numberState = AttributeSpec.FACTORY.scaledNumberSpec(1f, 10_000f, "particles/s", integer = true),
            animatedState = AttributeSpec.FACTORY.scaledNumberSpec(1f, 10_000f, "particles/s", integer = true)
        )
        // The static form is a min/max Pair read through a range spec, while each keyframe holds a
        // single number, so the static and animated codecs differ here and for size.
        addAnimatedAttribute(
            particleLayer = layer,
            attributes = attributes,
            state = particleState,
            validSelection = layerSelected,
            name = "lifetime",
            stateKey = "lifetime",
            title = "粒子寿命范围",
            dynamicItem = particleSystem.lifetimeParam,
            readStatic = { particleState.lifetime_range },
            numberState = createRangeAttribute(1 / 100f, 3_600f, "seconds min/max"),
            animatedState = AttributeSpec.FACTORY.scaledNumberSpec(1 / 100f, 3_600f, "seconds")
        )
        addAnimatedAttribute(
            particleLayer = layer,
            attributes = attributes,
            state = particleState,
            validSelection = layerSelected,
            name = "size",
            stateKey = "size_range",
            title = "粒子大小范围",
            dynamicItem = particleSystem.sizeRangeParam,
            readStatic = { particleState.size_range },
            numberState = createRangeAttribute(1 / 100f, 10_000f, "px min/max"),
            animatedState = AttributeSpec.FACTORY.scaledNumberSpec(1 / 100f, 10_000f, "px")
        )
        // array = true means the static value is a FloatArray of two elements instead of a Pair,
        // which changes both how it is read and how it is rebuilt on write.
        addAnimatedAttribute(
            particleLayer = layer,
            attributes = attributes,
            state = particleState,
            validSelection = layerSelected,
            name = "startSpeed",
            stateKey = "start_speed_range",
            title = "粒子初速度范围",
            dynamicItem = particleSystem.startSpeedParam,
            readStatic = { particleState.start_speed_range },
            numberState = createRangeAttribute(-10_000f, 10_000f, "world units/s min/max", array = true),
            animatedState = AttributeSpec.FACTORY.scaledNumberSpec(-10_000f, 10_000f, "world units/s")
        )
        addAnimatedAttribute(
            particleLayer = layer,
            attributes = attributes,
            state = particleState,
            validSelection = layerSelected,
            name = "rotation",
            stateKey = "rotation_range",
            title = "粒子旋转范围",
            dynamicItem = particleSystem.rotationRangeParam,
            readStatic = { particleState.rotation_range },
            numberState = rotationRange,
            animatedState = AttributeSpec.FACTORY.scaledNumberSpec(-7_200f, 7_200f, "degrees", scale = RAD_TO_DEG)
        )
        // The opacity specs both take a scale of 100; scaledNumberSpec decides how that scale is
        // applied.
        addAnimatedAttribute(
            particleLayer = layer,
            attributes = attributes,
            state = particleState,
            validSelection = layerSelected,
            name = "opacity",
            stateKey = "partcile_opaque",
            title = "粒子不透明度",
            dynamicItem = particleSystem.opacityParam,
            readStatic = { particleState.opaque },
            numberState = AttributeSpec.FACTORY.scaledNumberSpec(0f, 100f, "%", scale = 100f),
            animatedState = AttributeSpec.FACTORY.scaledNumberSpec(0f, 100f, "%", scale = 100f)
        )
        // Plain entries have no keyframed form; they always read and write the property directly.
        addAttributeEntry(
            attributes = attributes,
            particleLayer = layer,
            state = particleState,
            validSelection = layerSelected,
            name = "fillOnStart",
            title = "开始时填满粒子",
            modelContext = particleSystem.fillOnStartParam,
            spec = AttributeSpec.FACTORY.booleanSpec()
        )
        // Read turns the stored Int into a string primitive; write accepts only a string that is a
        // key of emitterTypeValues, so the round trip of 3 is "3" and back to 3.
        addAttributeEntry(
            attributes = attributes,
            particleLayer = layer,
            state = particleState,
            validSelection = layerSelected,
            name = "emitterType",
            title = "粒子发射器类型",
            modelContext = particleSystem.emitterTypeParam,
            spec = AttributeSpec(
                "ENUM",
                "",
                min = null,
                max = null,
                stateType = AnimatableState.intAnimateStateType,
                read = { JsonPrimitive((it as Int).toString()) },
                write = { element, _ -> element.parseEnumValue(emitterTypeValues) },
                choices = emitterTypeValues
            )
        )
        // Shape-specific attributes are only offered for the emitter type that is currently set.
        val emitterType = particleSystem.emitterTypeParam.w() as Int?
        val emitterTypes = ParticleSystem.EmitterTypes
        // A null emitter type or one matching no branch adds no shape-specific entries.
        when (emitterType) {
            emitterTypes.cubeType -> {
                addEnumGatedAttribute(particleSystem, emitterType, attributes, layer, particleState, layerSelected, "cubeWidth", "长方体发射器宽度", particleSystem.cubeWidthParam, AttributeSpec.FACTORY.scaledNumberSpec(0.001f, 10f, "world units"))
                addEnumGatedAttribute(particleSystem, emitterType, attributes, layer, particleState, layerSelected, "cubeHeight", "长方体发射器高度", particleSystem.cubeHeightParam, AttributeSpec.FACTORY.scaledNumberSpec(0.001f, 10f, "world units"))
                addEnumGatedAttribute(particleSystem, emitterType, attributes, layer, particleState, layerSelected, "cubeDepth", "长方体发射器深度", particleSystem.cubeDepthParam, AttributeSpec.FACTORY.scaledNumberSpec(0.001f, 10f, "world units"))
            }

            emitterTypes.sphereType -> {
                addEnumGatedAttribute(particleSystem, emitterType, attributes, layer, particleState, layerSelected, "sphereRadius", "球形发射器半径", particleSystem.sphereRadiusParam, AttributeSpec.FACTORY.scaledNumberSpec(0.001f, 10f, "world units"))
                addEnumGatedAttribute(particleSystem, emitterType, attributes, layer, particleState, layerSelected, "sphereRadiusRange", "球形发射器半径范围", particleSystem.sphereRadiusRangeParam, AttributeSpec.FACTORY.scaledNumberSpec(0f, 1f, "fraction"))
                addEnumGatedAttribute(particleSystem, emitterType, attributes, layer, particleState, layerSelected, "sphereDirectionRandom", "球形发射器方向随机", particleSystem.sphereDirRandomParam, AttributeSpec.FACTORY.scaledNumberSpec(0f, 1f, "fraction"))
            }

            emitterTypes.cylinderType -> {
                addEnumGatedAttribute(particleSystem, emitterType, attributes, layer, particleState, layerSelected, "cylinderRadius", "圆柱发射器半径", particleSystem.cylinderRadiusParam, AttributeSpec.FACTORY.scaledNumberSpec(0.001f, 10f, "world units"))
                addEnumGatedAttribute(particleSystem, emitterType, attributes, layer, particleState, layerSelected, "cylinderHeight", "圆柱发射器高度", particleSystem.cylinderHeightParam, AttributeSpec.FACTORY.scaledNumberSpec(0.001f, 10f, "world units"))
                addEnumGatedAttribute(particleSystem, emitterType, attributes, layer, particleState, layerSelected, "cylinderRadiusRange", "圆柱发射器半径范围", particleSystem.cylinderRadiusRangeParam, AttributeSpec.FACTORY.scaledNumberSpec(0f, 1f, "fraction"))
                addEnumGatedAttribute(particleSystem, emitterType, attributes, layer, particleState, layerSelected, "cylinderDirectionRandom", "圆柱发射器方向随机", particleSystem.cylinderDirRandomParam, AttributeSpec.FACTORY.scaledNumberSpec(0f, 1f, "fraction"))
            }

            emitterTypes.coneType -> {
                addEnumGatedAttribute(particleSystem, emitterType, attributes, layer, particleState, layerSelected, "coneRadius", "圆锥发射器半径", particleSystem.coneRadiusParam, AttributeSpec.FACTORY.scaledNumberSpec(0.001f, 10f, "world units"))
                addEnumGatedAttribute(particleSystem, emitterType, attributes, layer, particleState, layerSelected, "coneAngle", "圆锥发射器角度", particleSystem.coneAngleParam, AttributeSpec.FACTORY.scaledNumberSpec(-180f, 180f, "degrees", scale = RAD_TO_DEG))
                addEnumGatedAttribute(particleSystem, emitterType, attributes, layer, particleState, layerSelected, "coneRadiusRange", "圆锥发射器半径范围", particleSystem.coneRadiusRangeParam, AttributeSpec.FACTORY.scaledNumberSpec(0f, 1f, "fraction"))
                addEnumGatedAttribute(particleSystem, emitterType, attributes, layer, particleState, layerSelected, "coneHeightRange", "圆锥发射器高度范围", particleSystem.coneHeightRangeParam, AttributeSpec.FACTORY.scaledNumberSpec(0f, 1f, "fraction"))
                addEnumGatedAttribute(particleSystem, emitterType, attributes, layer, particleState, layerSelected, "coneEmitFromSpawnPointOnly", "仅从圆锥底部发射", particleSystem.coneEmitFromSpawnPointOnlyParam, AttributeSpec.FACTORY.booleanSpec())
                addEnumGatedAttribute(particleSystem, emitterType, attributes, layer, particleState, layerSelected, "coneDirectionRandom", "圆锥发射器方向随机", particleSystem.coneDirRandomParam, AttributeSpec.FACTORY.scaledNumberSpec(0f, 1f, "fraction"))
            }

            emitterTypes.hemisphereType -> {
                addEnumGatedAttribute(particleSystem, emitterType, attributes, layer, particleState, layerSelected, "hemisphereRadius", "半球发射器半径", particleSystem.hemisphereRadiusParam, AttributeSpec.FACTORY.scaledNumberSpec(0.001f, 10f, "world units"))
                addEnumGatedAttribute(particleSystem, emitterType, attributes, layer, particleState, layerSelected, "hemisphereRadiusRange", "半球发射器半径范围", particleSystem.hemisphereRadiusRangeParam, AttributeSpec.FACTORY.scaledNumberSpec(0f, 1f, "fraction"))
                addEnumGatedAttribute(particleSystem, emitterType, attributes, layer, particleState, layerSelected, "hemisphereDirectionRandom", "半球发射器方向随机", particleSystem.hemisphereDirRandomParam, AttributeSpec.FACTORY.scaledNumberSpec(0f, 1f, "fraction"))
            }
        }
        return attributes
    }

    /**
     * Wraps addAttributeEntry with an ownership check that compares the live emitter type with the
     * one seen when the list was built, so a cube width entry stops being live once the emitter
     * switches to a sphere.
     */
    private fun <T : Any> addEnumGatedAttribute(
        particleSystem: ParticleSystem,
        emitterType: Int?,
        attributes: ArrayList<AnimatedAttribute>,
        particleLayer: ParticleLayer,
        state: ParticleSystemState,
        view: () -> Boolean,
        name: String,
        title: String,
        modelContext: ObservableProperty<T>,
        spec: AttributeSpec
    ) {
        addAttributeEntry(
            attributes = attributes,
            particleLayer = particleLayer,
            state = state,
            validSelection = view,
            name = name,
            title = title,
            modelContext = modelContext,
            spec = spec,
            owned = { particleSystem.emitterTypeParam.w() == emitterType }
        )
    }

    /**
     * Builds a non-animatable entry bound directly to one observable property; owned defaults to
     * always true and is combined with validSelection in the alive check.
     */
    private fun <T : Any> addAttributeEntry(
        attributes: ArrayList<AnimatedAttribute>,
        particleLayer: ParticleLayer,
        state: ParticleSystemState,
        validSelection: () -> Boolean,
        name: String,
        title: String,
        modelContext: ObservableProperty<T>,
        spec: AttributeSpec,
        owned: () -> Boolean = { true }
    ) {
        // Reads the property on each call and throws IllegalStateException if it currently holds
        // null, so every read, capture and restore needs a non-null value.
        val value = { checkNotNull(modelContext.w()) }
        // The id has the form layer:<layer id>/attribute:particle/<name>, so for layer 7 and name
        // fillOnStart it is layer:7/attribute:particle/fillOnStart.
        attributes += AnimatedAttribute(
            layer = particleLayer,
            id = "layer:${particleLayer.getLayerId()}/attribute:particle/$name",
            name = title,
            obj = null,
            codec = spec,
            changed = { markStateModified(state, particleLayer) },
            alive = { validSelection() && owned() },
            staticAccess = StateBinding(
                read = value,
                write = { next -> modelContext.A(next as T) },
                capture = { snapshotState(value) },
                restore = { snapshot -> modelContext.A(restoreState(value, snapshot)) }
            )
        )
    }

    /**
     * Produces at most one entry for a value that can be static or keyframed, choosing the form
     * from the current animation toggle; both forms share the same id, and both snapshot the
     * static value together with the toggle and the stored flag.
     */
    private fun <S : Any, A> addAnimatedAttribute(
        particleLayer: ParticleLayer,
        attributes: ArrayList<AnimatedAttribute>,
        state: ParticleSystemState,
        validSelection: () -> Boolean,
        name: String,
        stateKey: String,
        title: String,
        dynamicItem: ParticleSystem.DynamicItem<S, A>,
        readStatic: () -> S,
        numberState: AttributeSpec,
        animatedState: AttributeSpec
    ) {
        // Key under which the state's name2value map may hold a flag for this attribute; for
        // stateKey spawn_rate it is spawn_rate_use_animation.
        val useAnimationKey = "${stateKey}_use_animation"
        val id = "layer:${particleLayer.getLayerId()}/attribute:particle/$name"
        // A null toggle counts as off, so the static form is used unless the toggle is exactly
        // true.
        if (dynamicItem.useAnimationParam.w() != true) {
            // Static form: writes go straight to staticParam, and the entry is live only while the
            // toggle stays off.
            attributes += AnimatedAttribute(
                layer = particleLayer,
                id = id,
                name = title,
                obj = null,
                codec = numberState,
                changed = { markStateModified(state, particleLayer) },
                alive = { validSelection() && dynamicItem.useAnimationParam.w() != true },
                staticAccess = StateBinding(
                    read = { readStatic() },
                    write = { next -> dynamicItem.staticParam.A(next as S) },
                    capture = { snapshotState(readStatic, dynamicItem, state, useAnimationKey) },
                    restore = { snapshot ->
                        restoreState(dynamicItem, readStatic, state, useAnimationKey, snapshot)
                    }
                )
            )
            return
        }
        // Checking isInitialized first avoids forcing the lazy keyframe object into existence just
        // to list attributes; if it is not yet built no entry is added.
        if (!dynamicItem.animatedLazy.isInitialized()) {
            return
        }
        // A built but null keyframe object also yields no entry.
        val keyframe = dynamicItem.animatedLazy.value ?: return
        // Keyframed form: the entry carries the keyframe object itself and stays live only while
        // the lazy still holds that same instance; undo goes through auxiliary, and onAnimated
        // writes the toggle.
        attributes += AnimatedAttribute(
            layer = particleLayer,
            id = id,
            name = title,
            obj = keyframe,
            codec = animatedState,
            changed = {
                // Seed the static value from the first keyframe when animation is not in use.
                if (dynamicItem.useAnimationParam.w() != true) {
                    // animatedOverride, when present, converts the keyframe start value into the
                    // static type; if it is absent or returns null the raw start value is stored.
                    val next = keyframe.keyframes.first().startValue
                    dynamicItem.staticParam.A((dynamicItem.animatedOverride?.convert(next) ?: next) as S)
                }
                markStateModified(state, particleLayer)
            },
            alive = {
                validSelection() && dynamicItem.animatedLazy.isInitialized() && dynamicItem.animatedLazy.value === keyframe
            },
            auxiliary = UndoSnapshot(
                capture = { snapshotState(readStatic, dynamicItem, state, useAnimationKey) },
                restore = { snapshot ->
                    restoreState(dynamicItem, readStatic, state, useAnimationKey, snapshot)
                }
            ),
            onAnimated = { enabled, _ -> dynamicItem.useAnimationParam.A(enabled) }
        )
    }

    /**
     * Captures three things as one JSON object: raw (the serialized static value), enabled
     * (whether the toggle is true) and flag (the string stored under useAnimationKey, or JSON null
     * when absent).
     */
    private fun <S : Any, A> snapshotState(
        readStatic: () -> S,
        dynamicItem: ParticleSystem.DynamicItem<S, A>,
        state: ParticleSystemState,
        useAnimationKey: String
    ): String {
        val snapshot = JsonObject()
        snapshot.add("raw", readStatic().toJsonElement())
        snapshot.addProperty("enabled", dynamicItem.useAnimationParam.w() == true)
        // Recording JsonNull for a missing flag lets restore tell absent apart from any stored
        // string and remove the key instead of writing an empty value.
        snapshot.add(
            "flag",
            state.name2value[useAnimationKey]?.let(::JsonPrimitive) ?: JsonNull.INSTANCE
        )
        return snapshot.toString()
    }

    /**
     * Applies a snapshot made by the matching snapshotState; the static value is rebuilt using the
     * current static value as its type template.
     */
    private fun <S : Any, A> restoreState(
        dynamicItem: ParticleSystem.DynamicItem<S, A>,
        readStatic: () -> S,
        state: ParticleSystemState,
        useAnimationKey: String,
        snapshot: String
    ) {
        val json = JsonParser.parseString(snapshot).asJsonObject
        // The toggle is turned off before the static value is written and set to the recorded
        // value afterwards, so the static write always happens while the item is in static mode.
        dynamicItem.useAnimationParam.A(false)
        dynamicItem.staticParam.A(readStatic().deserializeByTemplate(json.get("raw")) as S)
        dynamicItem.useAnimationParam.A(json.get("enabled").asBoolean)
        // A null flag removes the key; otherwise the recorded string is put back, keeping
        // name2value as it was at capture.
        if (json.get("flag").isJsonNull) {
            state.removeStaticProperty(useAnimationKey)
        } else {
            state.name2value[useAnimationKey] = json.get("flag").asString
        }
        // Only the state is marked modified here, not the layer; markStateModified is what also
        // flags the layer.
        state.setModified(true)
    }

    /**
     * Snapshot for plain entries is just the value's JSON, with no toggle or flag.
     */
    private fun <A : Any> snapshotState(value: () -> A): String {
        return value().toJsonElement().toString()
    }

    /**
     * The current value's type decides how the snapshot is parsed, so an Int property restores
     * through asInt and a Point3D through ObjectSerializer.
     */
    private fun <A : Any> restoreState(value: () -> A, snapshot: String): A {
        return value().deserializeByTemplate(JsonParser.parseString(snapshot)) as A
    }

    /**
     * All comparisons are by identity: the layer must still own the same system object, the system
     * the same state object, and the view's layer list must contain this exact layer instance.
     */
    private fun isLayerSelected(
        composition: LottieComposition,
        particleLayer: ParticleLayer,
        particleSystem: ParticleSystem,
        particleState: ParticleSystemState,
        view: CompositionModel
    ): Boolean {
        if (!composition.isOpen() ||
            particleLayer.particleSystem !== particleSystem ||
            particleSystem.particleState !== particleState
        ) {
            return false
        }
        // An empty layer list cannot contain the layer, so it returns false before scanning.
        val models = view.getLayerList()
        if (models.isEmpty()) {
            return false
        }
        for (model in models) {
            if (model === particleLayer) {
                return true
            }
        }
        return false
    }

    /**
     * Builds a two-value spec for min/max pairs; scale multiplies stored values for display on
     * read and divides entered values back on write, and array chooses FloatArray over Pair
     * storage.
     */
    private fun createRangeAttribute(
        minimum: Float,
        maximum: Float,
        unit: String,
        scale: Float = 1f,
        array: Boolean = false
    ): AttributeSpec {
        // The number spec supplies only type, unit, bounds and state type; its read and write are
        // replaced by the range versions below.
        val valueSpec = AttributeSpec.FACTORY.numberSpec(minimum, maximum, unit)
        return AttributeSpec(
            type = valueSpec.type,
            unit = valueSpec.unit,
            min = valueSpec.min,
            max = valueSpec.max,
            stateType = valueSpec.stateType,
            read = { value -> scaledJsonArray(value.toFloatList(array), scale) },
            write = { element, _ -> element.parseRangeValue(minimum, maximum, scale, array) }
        )
    }

    /**
     * Reads the first two elements of a FloatArray, or both parts of a Pair whose parts are
     * Numbers; any other value fails the cast.
     */
    private fun Any.toFloatList(array: Boolean): List<Float> {
        return if (array) {
            listOf((this as FloatArray)[0], this[1])
        } else {
            val value = this as Pair<*, *>
            listOf((value.first as Number).toFloat(), (value.second as Number).toFloat())
        }
    }

    /**
     * Multiplies each value by scale; with scale 1 the values are copied as they are.
     */
    private fun scaledJsonArray(values: List<Float>, scale: Float): JsonArray {
        return JsonArray().apply {
            for (value in values) {
                add(value * scale)
            }
        }
    }

    /**
     * Bounds are checked in display units before scaling, and equal ends are accepted, so [5, 5]
     * passes while [6, 5] is rejected.
     */
    private fun JsonElement.parseRangeValue(
        minimum: Float,
        maximum: Float,
        scale: Float,
        array: Boolean
    ): Any {
        val values = AttributeSpec.FACTORY.readFloatList(this, 2, minimum, maximum)
        // A reversed range is refused with the same attribute_invalid_value rejection used for bad
        // enum input.
        if (values[0] > values[1]) {
            throw MotionRejected("attribute_invalid_value")
        }
        // Dividing by scale undoes the display scaling; [0.5, 2] with scale 1 stays [0.5, 2].
        return if (array) {
            floatArrayOf(values[0] / scale, values[1] / scale)
        } else {
            Pair(values[0] / scale, values[1] / scale)
        }
    }

    // Reads a JSON value back into the same type as the template value.
    private fun Any.deserializeByTemplate(element: JsonElement): Any {
        // A Pair template expects a JSON object with first and second fields, a FloatArray one a
        // JSON array; any other template type throws IllegalArgumentException.
        return when (this) {
            is Int -> element.asInt
            is Float -> element.asFloat
            is Boolean -> element.asBoolean
            is Point3D -> ObjectSerializer.fromJson(element.toString(), Point3D::class.java)
            is FloatArray -> element.asJsonArray.map { it.asFloat }.toFloatArray()

            is Pair<*, *> -> Pair(
                element.asJsonObject["first"].asFloat,
                element.asJsonObject["second"].asFloat
            )

            else -> throw IllegalArgumentException("unsupported_particle_snapshot")
        }!!
    }

    /**
     * Both flags are needed: the state records that particle settings changed, and the layer
     * records that it changed.
     */
    private fun markStateModified(state: ParticleSystemState, particleLayer: ParticleLayer) {
        state.setModified(true)
        particleLayer.markChanged(true)
    }

    /**
     * Serializes through ObjectSerializer and reparses the text, giving a JSON tree that can be
     * nested inside a snapshot object.
     */
    private fun Any.toJsonElement(): JsonElement {
        return JsonParser.parseString(ObjectSerializer.toJson(this))
    }

    /**
     * Numeric JSON such as 3 is refused even when "3" is a valid key, because only string
     * primitives are accepted.
     */
    private fun JsonElement.parseEnumValue(values: LinkedHashMap<String, String>): Any {
        if (!isJsonPrimitive || !asJsonPrimitive.isString || !values.containsKey(asString)) {
            throw MotionRejected("attribute_invalid_value")
        }
        // Keys are decimal strings, so toInt turns a valid key such as "6" into 6.
        return asString.toInt()
    }

}
