/*
 * Exposes a particle layer's ParticleSystemState as editable settings and turns that state into
 * input for the renderer. Plain settings are ObservableProperty objects whose writes go straight
 * to the state, mark it modified and make the layer redraw; DynamicItems add a keyframed
 * alternative that value() picks while the item's flag is on. Modifiers live in the state's
 * propModifiers list. Templates create them, and modifiersChanged must follow every edit so that
 * ModifierParamState observers and the layer hear of it; each curve parameter keeps its keyframes
 * as a FloatArrayAnimatable. buildEmitterSnapshot and getEnabledRenderModifiers read all of this
 * at the current time, while registerFrameListener and unregisterFrameListener bracket the span in
 * which keyframe edits trigger redraws.
 */
package app.particle

import android.graphics.PointF
import android.util.Pair
import app.animation.animatable.AnimatableValue
import app.animation.animatable.BaseAnimatableValue
import app.animation.animatable.FloatAnimatable
import app.animation.animatable.FloatArrayAnimatable
import app.animation.animatable.GradientColorAnimatable
import app.animation.animatable.IntegerAnimatable
import app.animation.animatable.Point3DAnimatable
import app.async.Predicate
import app.async.Supplier2
import app.async.Disposable
import app.convert.Converter
import app.util2.ObjectSerializer
import callback.ResultCallback
import com.airbnb.lottie.manager.UnityValueObject
import com.airbnb.lottie.model.content.GradientColor
import com.airbnb.lottie.model.ObservableProperty
import com.airbnb.lottie.model.Point3DArrayProperty
import com.airbnb.lottie.model.particles.PropertyModifierData
import com.airbnb.lottie.persist.AnimatableState
import com.airbnb.lottie.persist.MeshInfo
import com.airbnb.lottie.persist.ParticleSystemState
import com.airbnb.lottie.persist.Point3D
import com.airbnb.lottie.value.Keyframe
import com.elrirel.R
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The particle system of one ParticleLayer: every emitter and modifier setting lives in the
 * layer's ParticleSystemState, and this class hands it to editors as observable parameters
 * (ObservableProperty), to the renderer as emitter snapshots and enabled modifiers.
 *
 * Settings that can be animated are DynamicItems: a static value kept in the state, a flag kept
 * in the state's name2value map under "<key>_use_animation", and keyframes created on first use
 * and kept as an animatable state under "<key>".
 */
class ParticleSystem(val layer: ParticleLayer, val particleState: ParticleSystemState) {

    /**
     * Starts from a fresh ParticleSystemState instead of a loaded one.
     */
    constructor(layer: ParticleLayer) : this(layer, ParticleSystemState())

    /**
     * Every keyframe event makes the item recompute its value, so no event can leave it stale.
     */
    private class ValueAnimationListener<V>(private val item: DynamicItem<*, *>) :
        AnimatableValue.AnimatableListener<V> {
        override fun onAddKeyframe(keyframe: Keyframe<V>) {
            item.refreshValue()
        }

        override fun onRemoveKeyframe(keyframe: Keyframe<V>) {
            item.refreshValue()
        }

        override fun onOtherKeyframeChanges() {
            item.refreshValue()
        }

        override fun onAnimatableChange(animated: Boolean) {
            item.refreshValue()
        }
    }

    /**
     * Widens one animated float into a range with equal ends, e.g. 3f gives [3f, 3f]; null stays
     * null.
     */
    private class FloatArrayConverter : Converter<Float?, FloatArray?> {
        override fun convert(value: Float?): FloatArray? {
            if (value == null) {
                return null
            }
            return floatArrayOf(value, value)
        }
    }

    /**
     * The same widening into a Pair: an animated lifetime of 2.5f reads as (2.5f, 2.5f).
     */
    private class FloatPairConverter : Converter<Float?, Pair<Float, Float>?> {
        override fun convert(value: Float?): Pair<Float, Float>? {
            if (value == null) {
                return null
            }
            return Pair(value, value)
        }
    }

    /**
     * Uses one animated gradient as both the start and the end colour.
     */
    private class GradientColorPairConverter :
        Converter<GradientColor?, Pair<GradientColor, GradientColor>?> {
        override fun convert(value: GradientColor?): Pair<GradientColor, GradientColor>? {
            if (value == null) {
                return null
            }
            return Pair(value, value)
        }
    }

    /**
     * One animatable setting. staticParam is the value used while animation is off,
     * useAnimationParam switches the keyframes on, animatedLazy creates (or loads) the keyframes
     * on first use, and animatedOverride turns a keyframe value into the static value's type.
     */
    inner class DynamicItem<S, A>(
        val stateKey: String,
        val staticParam: ObservableProperty<S>,
        private val createAnimated: (AnimatableState<A>?) -> BaseAnimatableValue<A, A>,
        val animatedOverride: Converter<A?, S?>?
    ) {
        /**
         * A missing entry, or any text but "true", reads as off. Writes go through param, so
         * toggling the flag also marks the state modified and redraws.
         */
        val useAnimationParam: ObservableProperty<Boolean> = param(
            { particleState.name2value["${stateKey}_use_animation"] == "true" },
            { particleState.name2value["${stateKey}_use_animation"] = it.toString() })

        private var listener: ValueAnimationListener<A>? = null

        /**
         * Runs once. Saved keyframes are reused; otherwise a fresh animatable is seeded by
         * createAnimated and stored under stateKey, so that it is saved with the state.
         */
        val animatedLazy: Lazy<BaseAnimatableValue<A, A>?> = lazy {
            val saved = particleState.findAnimatableState(stateKey) as AnimatableState<A>?
            val value = createAnimated(saved)
            if (saved == null) {
                particleState.addAnimatableState(stateKey, value)
            }
            // registerFrameListener only reaches items whose keyframes already exist, so keyframes
            // created later while listening attach here.
            if (frameListening) {
                attach(value)
            }
            value
        }

        /** The value in force now: the keyframes' value while animation is on, else the static one. */
        fun value(): S {
            if (useAnimationParam.w() == true) {
                // Reading with animation on creates the keyframes if none exist yet.
                val animated = animatedLazy.value
                if (animated != null) {
                    val current = animated.getCurrentValue()
                    val override = animatedOverride
                    // A converter widens the keyframe value, e.g. sizeRangeParam's 2f becomes (2f,
                    // 2f). Without a converter, A is cast to S; the items that have no converter
                    // meet this by using one type for both.
                    return if (override != null) override.convert(current)!! else current as S
                }
            }
            return staticParam.w()
        }

        /** Keyframes changed: the layer draws again with the new value. */
        fun refreshValue() {
            layer.markChanged(true)
        }

        internal fun attach(value: BaseAnimatableValue<A, A>) {
            // A second attach does nothing while a listener is held, so registering twice never
            // doubles the redraw calls.
            if (listener == null) {
                listener = ValueAnimationListener(this)
                value.getListeners().add(listener)
            }
        }

        internal fun detach() {
            val l = listener ?: return
            // Checks isInitialized so that detaching never forces the keyframes to be created.
            if (animatedLazy.isInitialized()) {
                animatedLazy.value?.getListeners()?.remove(l)
            }
            listener = null
        }
    }

    /**
     * Listens for changes of one modifier (by modifyId); observers hear the old and the new copy.
     */
    class ModifierParamState(private val getter: () -> PropertyModifierData?) {
        /**
         * Copy-on-write, so an observer may dispose itself inside check's loop without breaking
         * the iteration.
         */
        private val observers = CopyOnWriteArrayList<ResultCallback<PropertyModifierData?, PropertyModifierData?>>()
        /**
         * The last clone seen; check compares a fresh clone against it with equals.
         */
        private var last: PropertyModifierData? = getter()?.clone()

        fun observe(observer: ResultCallback<PropertyModifierData?, PropertyModifierData?>): Disposable {
            observers.add(observer)
            return object : Disposable {
                override fun dispose() {
                    observers.remove(observer)
                }
            }
        }

        /**
         * Fires only on a difference. A modifier that disappears from the state reaches observers
         * as (old, null), and one that appears reaches them as (null, new).
         */
        internal fun check() {
            val now = getter()?.clone()
            val old = last
            if (old != now) {
                last = now
                for (o in observers) {
                    o.onResult(old, now)
                }
            }
        }
    }

    /** Editing limits of one modifier parameter (values as stored; display functions convert). */
    class ParamTemplate(
        val name: String,
        val nameRes: Int,
        val defaults: FloatArray,
        val minValues: FloatArray,
        val maxValues: FloatArray,
        val steps: FloatArray,
        val units: Array<String>? = null,
        val display2RealFunc: Predicate<FloatArray, FloatArray>? = null,
        val real2DisplayFunc: Predicate<FloatArray, FloatArray>? = null
    ) {
        /**
         * Values per field, e.g. 3 for acceleration and 5 for the colour stop.
         */
        val fieldValueCount: Int get() = defaults.size

        /**
         * Both arrays are copies of defaults, so editing the result leaves the template untouched.
         */
        fun createDefault(): UnityValueObject =
            UnityValueObject(name, resource.ResourceHolder.constType(), defaults.copyOf(), defaults.copyOf())
    }

    /** One kind of modifier: the property it changes and its parameters. */
    class ModifierTemplate(
        val modifierType: Int,
        val propName: String,
        val titleRes: Int,
        val params: List<ParamTemplate>
    ) {
        /**
         * The first parameter with that name. An unknown name gives null, which
         * getParamDependencyParam and getCurveParam pass on as null.
         */
        fun findParam(name: String): ParamTemplate? = params.firstOrNull { it.name == name }

        /** A new, enabled modifier with default parameters and an id unused in the system. */
        fun createModifierData(ps: ParticleSystem): PropertyModifierData {
            val values = ArrayList<UnityValueObject>()
            params.forEach { values.add(it.createDefault()) }
            // The id is one more than the highest modifyId in the state, or 1 when there is none,
            // e.g. ids 2 and 5 give 6.
            return PropertyModifierData(propName, modifierType, ps.nextModifyId(), true, values)
        }
    }

    /**
     * An enabled modifier as the renderer needs it: its data, and for each curve parameter the
     * keyframe segments of its curve (one UnityValueObject per segment, over particle lifetime).
     */
    data class RenderModifierData(
        val data: PropertyModifierData,
        private val curveParams: Map<String, List<UnityValueObject>>
    ) {
        fun getCurveParams(): Map<String, List<UnityValueObject>> = curveParams
    }

    /** The emitter settings sent to the native system; compared by value. */
    abstract class EmitterSnapshot(
        val positionArray: FloatArray,
        val maxParticleCount: Int,
        val spawnRate: Int,
        val lifetimeArray: FloatArray,
        val sizeArray: FloatArray,
        val startColors: FloatArray,
        val startSpeedArray: FloatArray,
        val startColorPositions: FloatArray,
        val emitParams: FloatArray,
        val endColors: FloatArray,
        val endColorPositions: FloatArray,
        val opaque: Float,
        val fillOnStart: Boolean
    ) {
        /** The shape's own values, arrays as lists so that they compare by content. */
        protected abstract fun shapeValues(): List<Any>

        /**
         * FloatArray compares by identity, so every array goes in as a list. The fixed order makes
         * two snapshots equal only when they match field for field.
         */
        private fun allValues(): List<Any> = listOf(
            positionArray.toList(), maxParticleCount, spawnRate, lifetimeArray.toList(),
            sizeArray.toList(), startColors.toList(), startSpeedArray.toList(),
            startColorPositions.toList(), emitParams.toList(), endColors.toList(),
            endColorPositions.toList(), opaque, fillOnStart
        ) + shapeValues()

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // The class check keeps a sphere snapshot and a hemisphere snapshot with the same
            // numbers unequal, since their shapeValues lists match.
            if (other == null || other.javaClass != javaClass) return false
            return allValues() == (other as EmitterSnapshot).allValues()
        }

        /**
         * Built from the same list as equals, so equal snapshots hash alike.
         */
        override fun hashCode(): Int = allValues().hashCode()
    }

    class CuboidEmitterSnapshot(
        b: EmitterSnapshotBase, val width: Float, val height: Float, val depth: Float, val directionPoints: FloatArray
    ) : EmitterSnapshot(b.position, b.maxCount, b.spawnRate, b.lifetime, b.size, b.startColors, b.startSpeed,
        b.startColorPositions, b.emitParams, b.endColors, b.endColorPositions, b.opaque, b.fillOnStart) {
        override fun shapeValues(): List<Any> = listOf(width, height, depth, directionPoints.toList())
    }

    class PointEmitterSnapshot(b: EmitterSnapshotBase, val directionPoints: FloatArray) :
        EmitterSnapshot(b.position, b.maxCount, b.spawnRate, b.lifetime, b.size, b.startColors, b.startSpeed,
            b.startColorPositions, b.emitParams, b.endColors, b.endColorPositions, b.opaque, b.fillOnStart) {
        override fun shapeValues(): List<Any> = listOf(directionPoints.toList())
    }

    class SphereEmitterSnapshot(b: EmitterSnapshotBase, val radius: Float, val radiusRange: Float, val directionRandom: Float) :
        EmitterSnapshot(b.position, b.maxCount, b.spawnRate, b.lifetime, b.size, b.startColors, b.startSpeed,
            b.startColorPositions, b.emitParams, b.endColors, b.endColorPositions, b.opaque, b.fillOnStart) {
        override fun shapeValues(): List<Any> = listOf(radius, radiusRange, directionRandom)
    }

    class HemisphereEmitterSnapshot(b: EmitterSnapshotBase, val radius: Float, val radiusRange: Float, val directionRandom: Float) :
        EmitterSnapshot(b.position, b.maxCount, b.spawnRate, b.lifetime, b.size, b.startColors, b.startSpeed,
            b.startColorPositions, b.emitParams, b.endColors, b.endColorPositions, b.opaque, b.fillOnStart) {
        override fun shapeValues(): List<Any> = listOf(radius, radiusRange, directionRandom)
    }

    class CylinderEmitterSnapshot(
        b: EmitterSnapshotBase, val radius: Float, val height: Float, val radiusRange: Float, val directionRandom: Float
    ) : EmitterSnapshot(b.position, b.maxCount, b.spawnRate, b.lifetime, b.size, b.startColors, b.startSpeed,
        b.startColorPositions, b.emitParams, b.endColors, b.endColorPositions, b.opaque, b.fillOnStart) {
        override fun shapeValues(): List<Any> = listOf(radius, height, radiusRange, directionRandom)
    }

    class ConeEmitterSnapshot(
        b: EmitterSnapshotBase, val radius: Float, val radiusRange: Float, val directionRandom: Float,
        val heightRange: Float, val emitFromBase: Boolean, val angle: Float
    ) : EmitterSnapshot(b.position, b.maxCount, b.spawnRate, b.lifetime, b.size, b.startColors, b.startSpeed,
        b.startColorPositions, b.emitParams, b.endColors, b.endColorPositions, b.opaque, b.fillOnStart) {
        override fun shapeValues(): List<Any> = listOf(radius, radiusRange, directionRandom, heightRange, emitFromBase, angle)
    }

    class MeshEmitterSnapshot(b: EmitterSnapshotBase, val directionPoints: FloatArray, val useNormalAsDir: Boolean) :
        EmitterSnapshot(b.position, b.maxCount, b.spawnRate, b.lifetime, b.size, b.startColors, b.startSpeed,
            b.startColorPositions, b.emitParams, b.endColors, b.endColorPositions, b.opaque, b.fillOnStart) {
        override fun shapeValues(): List<Any> = listOf(directionPoints.toList(), useNormalAsDir)
    }

    /** The values every emitter shape shares, read once per snapshot. */
    class EmitterSnapshotBase(
        val position: FloatArray, val maxCount: Int, val spawnRate: Int, val lifetime: FloatArray,
        val size: FloatArray, val startColors: FloatArray, val startSpeed: FloatArray,
        val startColorPositions: FloatArray, val emitParams: FloatArray, val endColors: FloatArray,
        val endColorPositions: FloatArray, val opaque: Float, val fillOnStart: Boolean
    )

    /**
     * True from registerFrameListener until unregisterFrameListener; animatedLazy reads it when
     * keyframes are created.
     */
    private var frameListening = false
    /**
     * The upper lifetime bound waiting for setCachedFloat to hand it on; null when nothing waits.
     */
    private var cachedLifetime: Float? = null
    /**
     * One change tracker per modifyId, made on demand; this class never removes them.
     */
    private val modifierStates = HashMap<Int, ModifierParamState>()
    /**
     * Curve keyframes keyed by "<modifierType>_<paramName>", so each curve is built or loaded
     * once.
     */
    private val curveParams = HashMap<String, FloatArrayAnimatable>()
    /**
     * Dependency properties under the same key form, each built once.
     */
    private val dependencyParams = HashMap<String, ObservableProperty<UnityValueObject>>()

    /** A plain setting kept in the state: writing it marks the state modified and redraws. */
    private fun <T> param(getter: () -> T, setter: (T) -> Unit): ObservableProperty<T> =
        ObservableProperty(Predicate<T, T> { v ->
            setter(v)
            particleState.setModified(true)
            layer.markChanged(true)
            getter()
        }, Supplier2<T> { getter() })

    /** An emitter direction range, kept as a pair in the state and edited as [lower, upper]. */
    private fun directionParam(getter: () -> Pair<Point3D, Point3D>, setter: (Pair<Point3D, Point3D>) -> Unit): Point3DArrayProperty =
        Point3DArrayProperty(Predicate { v ->
            setter(Pair(v[0], v[1]))
            particleState.setModified(true)
            layer.markChanged(true)
            getter().let { arrayOf(it.first, it.second) }
        }, Supplier2 { getter().let { arrayOf(it.first, it.second) } })

    /**
     * Each of these settings reads and writes one state field and has no keyframes.
     */
    val emitterTypeParam: ObservableProperty<Int> = param({ particleState.emitterType }, { particleState.emitterType = it })
    val meshTypeParam: ObservableProperty<Int> = param({ particleState.meshType }, { particleState.meshType = it })
    val resourceIdParam: ObservableProperty<Long> = param({ particleState.resourceId }, { particleState.resourceId = it })
    val maskResIdParam: ObservableProperty<Long> = param({ particleState.maskResId }, { particleState.maskResId = it })
    val meshInfoParam: ObservableProperty<MeshInfo?> = param({ particleState.meshInfo }, { particleState.meshInfo = it })
    val fillOnStartParam: ObservableProperty<Boolean> = param({ particleState.fill_on_start }, { particleState.fill_on_start = it })

    val cubeWidthParam: ObservableProperty<Float> = param({ particleState.cube_width }, { particleState.cube_width = it })
    val cubeHeightParam: ObservableProperty<Float> = param({ particleState.cube_height }, { particleState.cube_height = it })
    val cubeDepthParam: ObservableProperty<Float> = param({ particleState.cube_depth }, { particleState.cube_depth = it })
    /**
     * Direction ranges are edited as arrays of two points but stored as a Pair.
     */
    val cubeDirectionParam: Point3DArrayProperty =
        directionParam({ particleState.cube_directions }, { particleState.cube_directions = it })
    val sphereRadiusParam: ObservableProperty<Float> = param({ particleState.sphere_radius }, { particleState.sphere_radius = it })
    val sphereRadiusRangeParam: ObservableProperty<Float> =
        param({ particleState.sphere_radius_range }, { particleState.sphere_radius_range = it })
    val sphereDirRandomParam: ObservableProperty<Float> =
        param({ particleState.sphere_direction_random }, { particleState.sphere_direction_random = it })
    val cylinderHeightParam: ObservableProperty<Float> = param({ particleState.cylinder_height }, { particleState.cylinder_height = it })
    val cylinderRadiusParam: ObservableProperty<Float> = param({ particleState.cylinder_radius }, { particleState.cylinder_radius = it })
    val cylinderRadiusRangeParam: ObservableProperty<Float> =
        param({ particleState.cylinder_radius_range }, { particleState.cylinder_radius_range = it })
    val cylinderDirRandomParam: ObservableProperty<Float> =
        param({ particleState.cylinder_direction_random }, { particleState.cylinder_direction_random = it })
    val pointDirectionParam: Point3DArrayProperty =
        directionParam({ particleState.point_directions }, { particleState.point_directions = it })
    val coneRadiusParam: ObservableProperty<Float> = param({ particleState.cone_radius }, { particleState.cone_radius = it })
    val coneAngleParam: ObservableProperty<Float> = param({ particleState.cone_angle }, { particleState.cone_angle = it })
    val coneDirRandomParam: ObservableProperty<Float> =
        param({ particleState.cone_direction_random }, { particleState.cone_direction_random = it })
    val coneRadiusRangeParam: ObservableProperty<Float> =
        param({ particleState.cone_radius_range }, { particleState.cone_radius_range = it })
    val coneHeightRangeParam: ObservableProperty<Float> =
        param({ particleState.cone_height_range }, { particleState.cone_height_range = it })
    val coneEmitFromSpawnPointOnlyParam: ObservableProperty<Boolean> =
        param({ particleState.cone_emitFromSpawnPointOnly }, { particleState.cone_emitFromSpawnPointOnly = it })
    val hemisphereRadiusParam: ObservableProperty<Float> =
        param({ particleState.hemisphere_radius }, { particleState.hemisphere_radius = it })
    val hemisphereRadiusRangeParam: ObservableProperty<Float> =
        param({ particleState.hemisphere_radius_range }, { particleState.hemisphere_radius_range = it })
    val hemisphereDirRandomParam: ObservableProperty<Float> =
        param({ particleState.hemisphere_direction_random }, { particleState.hemisphere_direction_random = it })
    val meshDirectionParam: Point3DArrayProperty =
        directionParam({ particleState.meshDirections }, { particleState.meshDirections = it })
    val meshUseNormalsParam: ObservableProperty<Boolean> =
        param({ particleState.meshUseMeshNormalsForDirection }, { particleState.meshUseMeshNormalsForDirection = it })

    /**
     * The state keys below name stored keyframes and their flags, so renaming one leaves the
     * keyframes saved under the old key unread.
     */
    val positionParam: DynamicItem<Point3D, Point3D> = DynamicItem(
        "partcile_pos",
        param({ particleState.pos }, { particleState.pos = it }),
        { s -> if (s != null) Point3DAnimatable(layer.a, s) else Point3DAnimatable(layer.a, particleState.pos.clone()) },
        null
    )
    /**
     * Integer settings animate as IntegerAnimatable and need no converter.
     */
    val maxParticleCountParam: DynamicItem<Int, Int> = DynamicItem(
        "max_particle_count",
        param({ particleState.max_particle_count }, { particleState.max_particle_count = it }),
        { s -> if (s != null) IntegerAnimatable(layer.a, s) else IntegerAnimatable(layer.a, particleState.max_particle_count) },
        null
    )
    val spawnRateParam: DynamicItem<Int, Int> = DynamicItem(
        "spawn_rate",
        param({ particleState.spawn_rate }, { particleState.spawn_rate = it }),
        { s -> if (s != null) IntegerAnimatable(layer.a, s) else IntegerAnimatable(layer.a, particleState.spawn_rate) },
        null
    )
    /**
     * The keyframes animate a single float, seeded from the upper lifetime bound and read back as
     * an equal-ended range.
     */
    val lifetimeParam: DynamicItem<Pair<Float, Float>, Float> = DynamicItem(
        "lifetime",
        param({ particleState.lifetime_range }, {
            particleState.lifetime_range = it
            // The particles already alive keep their old lifetime unless it is handed on.
            cachedLifetime = it.second
        }),
        { s -> if (s != null) FloatAnimatable(layer.a, s) else FloatAnimatable(layer.a, particleState.lifetime_range.second) },
        FloatPairConverter()
    )
    /**
     * Seeded from the lower size bound, whereas lifetime starts from the upper one.
     */
    val sizeRangeParam: DynamicItem<Pair<Float, Float>, Float> = DynamicItem(
        "size_range",
        param({ particleState.size_range }, { particleState.size_range = it }),
        { s -> if (s != null) FloatAnimatable(layer.a, s) else FloatAnimatable(layer.a, particleState.size_range.first) },
        FloatPairConverter()
    )
    /**
     * Seeded from element 0; FloatArrayConverter turns an animated 4f into [4f, 4f].
     */
    val startSpeedParam: DynamicItem<FloatArray, Float> = DynamicItem(
        "start_speed_range",
        param({ particleState.start_speed_range }, { particleState.start_speed_range = it }),
        { s -> if (s != null) FloatAnimatable(layer.a, s) else FloatAnimatable(layer.a, particleState.start_speed_range[0]) },
        FloatArrayConverter()
    )
    val rotationRangeParam: DynamicItem<Pair<Float, Float>, Float> = DynamicItem(
        "rotation_range",
        param({ particleState.rotation_range }, { particleState.rotation_range = it }),
        { s -> if (s != null) FloatAnimatable(layer.a, s) else FloatAnimatable(layer.a, particleState.rotation_range.first) },
        FloatPairConverter()
    )
    val opacityParam: DynamicItem<Float, Float> = DynamicItem(
        "partcile_opaque",
        param({ particleState.opaque }, { particleState.opaque = it }),
        { s -> if (s != null) FloatAnimatable(layer.a, s) else FloatAnimatable(layer.a, particleState.opaque) },
        null
    )
    /**
     * The keyframes animate the start gradient only; while animation is on, the converter uses it
     * for both ends.
     */
    val colorRangeParam: DynamicItem<Pair<GradientColor, GradientColor>, GradientColor> = DynamicItem(
        "color_range",
        param({ particleState.color_range }, { particleState.color_range = it }),
        { s -> if (s != null) GradientColorAnimatable(layer.a, s) else GradientColorAnimatable(layer.a, particleState.color_range.first) },
        GradientColorPairConverter()
    )

    /**
     * registerFrameListener and unregisterFrameListener walk only this list, so an item left out
     * would never be detached.
     */
    private val dynamicItems: List<DynamicItem<*, *>> = listOf(
        positionParam, maxParticleCountParam, spawnRateParam, lifetimeParam, sizeRangeParam,
        startSpeedParam, rotationRangeParam, opacityParam, colorRangeParam
    )

    /** The layer joins frame updates: keyframe changes of every animated setting redraw it. */
    fun registerFrameListener() {
        // With the flag set, keyframes created later attach themselves in animatedLazy; the loop
        // covers those that exist already.
        frameListening = true
        for (item in dynamicItems) {
            attachItem(item)
        }
    }

    private fun <S, A> attachItem(item: DynamicItem<S, A>) {
        // Skips items without keyframes instead of creating them.
        if (item.animatedLazy.isInitialized()) {
            item.animatedLazy.value?.let { item.attach(it) }
        }
    }

    fun unregisterFrameListener() {
        // Clearing the flag stops keyframes created later from attaching.
        frameListening = false
        for (item in dynamicItems) {
            item.detach()
        }
    }

    fun isEmitterSphereType(): Boolean = particleState.emitterType == EMITTER_SPHERE

    /**
     * Swaps the lifetime waiting to be handed to living particles for [value] and returns the
     * one that waited (null when the lifetime has not changed since the last call).
     */
    fun setCachedFloat(value: Float?): Float? {
        // E.g. after the lifetime is set to (1f, 3f), setCachedFloat(null) returns 3f and a second
        // such call returns null.
        val old = cachedLifetime
        cachedLifetime = value
        return old
    }

    /**
     * The text is what loadParticleState reads back.
     */
    fun saveToJson(): String = ObjectSerializer.toJson(particleState)

    // ---- modifiers ----

    internal fun nextModifyId(): Int = (particleState.propModifiers.maxOfOrNull { it.modifyId } ?: 0) + 1

    /**
     * Looks the type up in MODIFIER_TEMPLATES. An unknown type gives null, which the parameter and
     * curve lookups pass on.
     */
    fun findTemplateByType(modifierType: Int): ModifierTemplate? = MODIFIER_TEMPLATES.firstOrNull { it.modifierType == modifierType }

    fun findParamByName(modifierType: Int, paramName: String): ParamTemplate? =
        findTemplateByType(modifierType)?.findParam(paramName)

    /**
     * Both type and property are matched because the acceleration and velocity-limit modifiers
     * share PROP_VELOCITY.
     */
    fun findModifierByName(modifierType: Int, propName: String): PropertyModifierData? =
        particleState.propModifiers.firstOrNull { it.modifierType == modifierType && it.propName == propName }

    fun findModifierById(modifyId: Int): PropertyModifierData? =
        particleState.propModifiers.firstOrNull { it.modifyId == modifyId }

    /** Adds (or replaces, for the same property and type) a modifier and switches it on. */
    fun addModifier(data: PropertyModifierData) {
        // The modifier is enabled even when it is already in the list; contains compares with
        // equals, and in that case nothing is added.
        data.enable = true
        if (!particleState.propModifiers.contains(data)) {
            particleState.addModifier(data)
        }
        modifiersChanged()
    }

    fun disableModifierData(data: PropertyModifierData) {
        // Observers hear nothing when disableModify reports no change.
        if (particleState.disableModify(data.modifyId)) {
            modifiersChanged()
        }
    }

    /**
     * Keeps the order of propModifiers, which getEnabledRenderModifiers passes on.
     */
    fun getEnabledModifiers(): List<PropertyModifierData> = particleState.propModifiers.filter { it.enable }

    /**
     * The getter looks the id up on every check, so the tracker follows the modifier if it is
     * removed or added again.
     */
    fun getModifierParamState(modifyId: Int): ModifierParamState =
        modifierStates.getOrPut(modifyId) { ModifierParamState { findModifierById(modifyId) } }

    /** The modifier list changed (here or by a caller editing the state's list): observers hear it. */
    fun modifiersChanged() {
        // Marks the state modified, lets every tracker compare, then asks the layer to redraw.
        particleState.setModified(true)
        modifierStates.values.forEach { it.check() }
        layer.markChanged(true)
    }

    /**
     * The value of one parameter of the modifier of this type, as an observable setting; null when
     * the type has no such parameter or no modifier of the type exists.
     */
    fun getParamDependencyParam(modifierType: Int, paramName: String): ObservableProperty<UnityValueObject>? {
        val template = findTemplateByType(modifierType) ?: return null
        template.findParam(paramName) ?: return null
        // All three checks must pass before a property is made, so a null result never leaves an
        // entry in dependencyParams.
        if (findModifierByName(modifierType, template.propName) == null) return null
        // A modifier saved without this parameter reads as the parameter's default.
        val current = {
            findModifierByName(modifierType, template.propName)?.getParam(paramName)
                ?: template.findParam(paramName)!!.createDefault()
        }
        // Once cached, the property outlives the modifier: reads then give the parameter's
        // default, and writes change nothing.
        return dependencyParams.getOrPut("${modifierType}_$paramName") {
            ObservableProperty(Predicate<UnityValueObject, UnityValueObject> { v ->
                val m = findModifierByName(modifierType, template.propName)
                // modifiersChanged runs only when setParam reports a change.
                if (m != null && m.setParam(v)) {
                    modifiersChanged()
                }
                current()
            }, Supplier2<UnityValueObject> { current() })
        }
    }

    /**
     * The curve of one modifier parameter over a particle's lifetime, kept as an animatable state
     * named "<modifierType>_<paramName>"; null when the type has no such parameter.
     */
    fun getCurveParam(modifierType: Int, paramName: String): FloatArrayAnimatable? {
        val paramTemplate = findParamByName(modifierType, paramName) ?: return null
        val key = "${modifierType}_$paramName"
        // The key matches the state's animatable key, so a saved curve is reused on the first
        // call.
        return curveParams.getOrPut(key) {
            val timing = ParticleFieldModifier(this, modifierType, paramName)
            val saved = particleState.findAnimatableState(key) as AnimatableState<FloatArray>?
            if (saved != null) {
                FloatArrayAnimatable(timing, saved)
            } else {
                // A new curve starts from a copy of the template defaults and is added to the
                // state so that it is saved.
                val created = FloatArrayAnimatable(timing, paramTemplate.defaults.copyOf())
                particleState.addAnimatableState(key, created)
                created
            }
        }
    }

    /**
     * The enabled modifiers with, for each curve parameter, one segment per pair of neighbouring
     * keyframes of its curve; a curve with fewer than two keyframes is sent as a flat segment.
     */
    fun getEnabledRenderModifiers(): List<RenderModifierData> {
        val result = ArrayList<RenderModifierData>()
        for (m in getEnabledModifiers()) {
            val curves = HashMap<String, List<UnityValueObject>>()
            // Only curve parameters get segments; other parameters travel inside the modifier data
            // alone.
            m.params?.forEach { p ->
                if (p.isCurve()) {
                    curves[p.name] = curveSegments(m.modifierType, p)
                }
            }
            // The renderer gets a clone of each modifier, not the object held in the state.
            result.add(RenderModifierData(m.clone(), curves))
        }
        return result
    }

    private fun curveSegments(modifierType: Int, p: UnityValueObject): List<UnityValueObject> {
        // This may create and store a curve seeded with defaults. A parameter that the template
        // lacks gives null here and falls to the flat case.
        val curve = getCurveParam(modifierType, p.name)
        val keyframes = curve?.getKeyframes() ?: emptyList<Keyframe<FloatArray>>()
        if (keyframes.size < 2) {
            // A flat segment over 0..1, holding the only keyframe's start value, or the
            // parameter's first value when there are no keyframes.
            val v = keyframes.firstOrNull()?.getStartValue() ?: p.first
            return listOf(UnityValueObject.createCurve(p.name, v, v, null, null, 0f, 1f))
        }
        // The curve cannot be null here, because a null curve gives no keyframes and has already
        // returned above.
        val timing = curve!!.getComposition()
        val duration = timing.getTimeOffset()
        val segments = ArrayList<UnityValueObject>()
        // n keyframes give n - 1 segments, e.g. keyframes a, b, c give a→b and b→c. Each segment
        // takes its handles from the earlier keyframe's interpolator, or null when it has none,
        // and maps both start times over getTimeOffset.
        for (i in 0 until keyframes.size - 1) {
            val k0 = keyframes[i]
            val k1 = keyframes[i + 1]
            val interpolator = k0.getInterpolator()
            segments.add(
                UnityValueObject.createCurve(
                    p.name, k0.getStartValue(), k1.getStartValue(),
                    interpolator?.getCtr0()?.let { PointF(it.x, it.y) },
                    interpolator?.getCtr1()?.let { PointF(it.x, it.y) },
                    timing.getInterpolatedValue(k0.getStartTime(), duration),
                    timing.getInterpolatedValue(k1.getStartTime(), duration)
                )
            )
        }
        return segments
    }

    // ---- emitter ----

    private fun colorFloats(c: GradientColor): FloatArray {
        val colors = c.getColors()
        val out = FloatArray(colors.size * 4)
        for (i in colors.indices) {
            val col = colors[i]
            // ARGB int to RGBA floats in 0..1: 0x80FF0000 gives [1, 0, 0, 128/255 ≈ 0.502].
            out[i * 4] = ((col shr 16) and 0xff) / 255f
            out[i * 4 + 1] = ((col shr 8) and 0xff) / 255f
            out[i * 4 + 2] = (col and 0xff) / 255f
            out[i * 4 + 3] = ((col ushr 24) and 0xff) / 255f
        }
        return out
    }

    /**
     * The lower point's floats, followed by the upper point's.
     */
    private fun directionFloats(d: Pair<Point3D, Point3D>): FloatArray =
        d.first.toFloatArray() + d.second.toFloatArray()

    /** The emitter as it stands now (animated settings at the layer's current time). */
    fun buildEmitterSnapshot(): EmitterSnapshot {
        // Each pair is read once, so both ends come from the same evaluation; value() may create
        // keyframes for items whose animation is on.
        val colors = colorRangeParam.value()
        val rotation = rotationRangeParam.value()
        val lifetime = lifetimeParam.value()
        val size = sizeRangeParam.value()
        // Arguments are positional: the rotation range travels in the emitParams slot, and the
        // colour positions are copied with copyOf, so later gradient edits do not reach the
        // snapshot.
        val b = EmitterSnapshotBase(
            positionParam.value().toFloatArray(),
            maxParticleCountParam.value(),
            spawnRateParam.value(),
            floatArrayOf(lifetime.first, lifetime.second),
            floatArrayOf(size.first, size.second),
            colorFloats(colors.first),
            startSpeedParam.value().copyOf(),
            colors.first.createEqualPositionIfNull().copyOf(),
            floatArrayOf(rotation.first, rotation.second),
            colorFloats(colors.second),
            colors.second.createEqualPositionIfNull().copyOf(),
            opacityParam.value(),
            particleState.fill_on_start
        )
        val s = particleState
        // Any type not listed, EMITTER_POINT and unknown values alike, yields a point snapshot.
        return when (s.emitterType) {
            EMITTER_CUBE -> CuboidEmitterSnapshot(b, s.cube_width, s.cube_height, s.cube_depth, directionFloats(s.cube_directions))
            EMITTER_SPHERE -> SphereEmitterSnapshot(b, s.sphere_radius, s.sphere_radius_range, s.sphere_direction_random)
            EMITTER_CYLINDER -> CylinderEmitterSnapshot(b, s.cylinder_radius, s.cylinder_height, s.cylinder_radius_range, s.cylinder_direction_random)
            EMITTER_CONE -> ConeEmitterSnapshot(b, s.cone_radius, s.cone_radius_range, s.cone_direction_random,
                s.cone_height_range, s.cone_emitFromSpawnPointOnly, s.cone_angle)
            EMITTER_HEMISPHERE -> HemisphereEmitterSnapshot(b, s.hemisphere_radius, s.hemisphere_radius_range, s.hemisphere_direction_random)
            EMITTER_MESH -> MeshEmitterSnapshot(b, directionFloats(s.meshDirections), s.meshUseMeshNormalsForDirection)
            else -> PointEmitterSnapshot(b, directionFloats(s.point_directions))
        }
    }

    /** Emitter shape and mesh type numbers, shared with the native particle system. */
    object EmitterTypes {
        /**
         * These are the values of particleState.emitterType that buildEmitterSnapshot switches on.
         */
        const val cubeType = 1
        const val sphereType = 2
        const val cylinderType = 3
        const val pointType = 4
        const val coneType = 5
        const val hemisphereType = 6
        const val meshType = 7
        /**
         * Exclusive upper bound: isValidEmitterType accepts 1 to 7, so 0 and 8 are rejected.
         */
        const val maxEmitterType = 8

        /** Particles drawn as camera-facing quads; the other mesh type draws small cubes. */
        const val quadMesh = 0
        const val cubeMesh = 1

        fun defaultEmitter(): Int = pointType
        fun defaultMesh(): Int = quadMesh
        fun isValidEmitterType(type: Int): Boolean = type in cubeType until maxEmitterType
    }

    companion object {
        const val EMITTER_CUBE = EmitterTypes.cubeType
        const val EMITTER_SPHERE = EmitterTypes.sphereType
        const val EMITTER_CYLINDER = EmitterTypes.cylinderType
        const val EMITTER_POINT = EmitterTypes.pointType
        const val EMITTER_CONE = EmitterTypes.coneType
        const val EMITTER_HEMISPHERE = EmitterTypes.hemisphereType
        const val EMITTER_MESH = EmitterTypes.meshType

        /**
         * Modifier type numbers; each has exactly one template in MODIFIER_TEMPLATES.
         */
        const val MODIFIER_ROTATION = 1
        const val MODIFIER_ACCELERATION = 2
        const val MODIFIER_VELOCITY_LIMIT = 3
        const val MODIFIER_SIZE_OVER_LIFETIME = 4
        const val MODIFIER_COLOR_OVER_LIFETIME = 5
        const val MODIFIER_OPACITY_OVER_LIFETIME = 6

        /**
         * Property names stored in each modifier's propName; velocity is shared by two modifier
         * types.
         */
        const val PROP_ROTATION = "rotation"
        const val PROP_VELOCITY = "velocity"
        const val PROP_SIZE = "size"
        const val PROP_COLOR = "color"
        const val PROP_OPACITY = "opacity"

        /**
         * Exposes EmitterTypes to Java as a static field.
         */
        @JvmField
        val defaultTypes = EmitterTypes

        /**
         * Converts degrees to radians and serves as the display-to-stored function for rotation
         * speed; RAD converts back. The stored limits of ±40π therefore read as ±7200°/s, and a
         * shown 90 is stored as about 1.571.
         */
        private val DEG = Predicate<FloatArray, FloatArray> { v -> FloatArray(v.size) { Math.toRadians(v[it].toDouble()).toFloat() } }
        private val RAD = Predicate<FloatArray, FloatArray> { v -> FloatArray(v.size) { Math.toDegrees(v[it].toDouble()).toFloat() } }

        /**
         * Spreads one min, max and step over every value of a parameter, e.g. the three
         * acceleration defaults get three -100 minimums.
         */
        private fun paramTemplate(name: String, res: Int, def: FloatArray, min: Float, max: Float, step: Float,
                      units: Array<String>? = null, d2r: Predicate<FloatArray, FloatArray>? = null,
                      r2d: Predicate<FloatArray, FloatArray>? = null) =
            ParamTemplate(name, res, def, FloatArray(def.size) { min }, FloatArray(def.size) { max },
                FloatArray(def.size) { step }, units, d2r, r2d)

        /** Every modifier kind the editor offers, with its parameters' defaults and limits. */
        val MODIFIER_TEMPLATES: List<ModifierTemplate> = listOf(
            ModifierTemplate(MODIFIER_ROTATION, PROP_ROTATION, R.string.rotation_speed, listOf(
                paramTemplate("speed", R.string.rotation_speed, floatArrayOf(0f), -(Math.PI * 40).toFloat(), (Math.PI * 40).toFloat(), 0.01f,
                    arrayOf("°/s"), DEG, RAD))),
            ModifierTemplate(MODIFIER_ACCELERATION, PROP_VELOCITY, R.string.acceleration, listOf(
                paramTemplate("acceleration", R.string.acceleration, floatArrayOf(0f, 0f, 0f), -100f, 100f, 0.01f))),
            ModifierTemplate(MODIFIER_VELOCITY_LIMIT, PROP_VELOCITY, R.string.max_velocity, listOf(
                paramTemplate("maxVelocity", R.string.max_velocity, floatArrayOf(1f), 0f, 1000f, 0.01f),
                paramTemplate("damping", R.string.damping, floatArrayOf(0f), 0f, 1f, 0.01f),
                paramTemplate("drag", R.string.drag, floatArrayOf(0f), 0f, 100f, 0.01f))),
            ModifierTemplate(MODIFIER_SIZE_OVER_LIFETIME, PROP_SIZE, R.string.particle_edit_particle_size, listOf(
                paramTemplate("size_modifier", R.string.particle_edit_particle_size, floatArrayOf(1f), 0f, 100f, 0.01f))),
            ModifierTemplate(MODIFIER_COLOR_OVER_LIFETIME, PROP_COLOR, R.string.particle_colortexture, listOf(
                // One gradient stop: position, red, green, blue, alpha.
                paramTemplate("color", R.string.particle_colortexture, floatArrayOf(0f, 1f, 1f, 1f, 1f), 0f, 1f, 0.01f))),
            ModifierTemplate(MODIFIER_OPACITY_OVER_LIFETIME, PROP_OPACITY, R.string.particle_edit_opaque, listOf(
                paramTemplate("opaque", R.string.particle_edit_opaque, floatArrayOf(1f), 0f, 1f, 0.01f)))
        )

        fun getSphereType(): Int = EMITTER_SPHERE

        /** A state read back from the JSON saveToJson wrote; null when the text is no such state. */
        fun loadParticleState(json: String): ParticleSystemState? =
            try {
                ObjectSerializer.fromJson(json, ParticleSystemState::class.java)
            } catch (e: Exception) {
                // Any exception during parsing, such as malformed text, gives null.
                null
            }
    }
}
