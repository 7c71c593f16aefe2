/*
 * Builds the editable attribute list for a particle layer: the initial color, the emitter
 * direction ranges for the current emitter type, and an on/off toggle plus parameter controls for
 * each supported modifier type. Each AnimatedAttribute gets three things. Its alive check ties it
 * to the particle system and state object seen at build time. Its changed callback flags that
 * state as modified and the layer as changed. Its StateBinding holds read, write, capture and
 * restore lambdas. Modifier parameters are looked up again by modifyId on every access instead of
 * being held, so controls follow the live modifier list. Capture and restore round-trip values as
 * JSON through ObjectSerializer, and refused edits throw MotionRejected with a reason code.
 */
package layout.aftereffects.ai

import android.util.Pair
import com.airbnb.lottie.manager.UnityValueObject
import com.airbnb.lottie.model.ObservableProperty
import com.airbnb.lottie.model.content.GradientColor
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.particles.PropertyModifierData
import com.airbnb.lottie.persist.ParticleSystemState
import com.airbnb.lottie.persist.Point3D
import com.google.gson.JsonArray
import layout.ae.ai.motion.MotionRejected
import layout.ae.ui.EditorActivity
import layout.ae.ui.particle.ParticleColorTextureUI
import layout.ae.ui.particle.ParticleSpaceModelUI
import app.particle.ParticleLayer
import app.particle.ParticleSystem
import app.util2.ObjectSerializer

/**
 * Holds no state of its own; everything a control touches is captured in its lambdas at build
 * time.
 */
object AiParticleExtraAttributes {
    /**
     * Returns an empty list when the layer is not a ParticleLayer or has no particle system.
     * Controls are appended in a fixed order: color, then emitter direction, then the modifier
     * toggles and their parameters.
     */
    fun buildParticleControls(layer: Layer, alive: () -> Boolean): List<AnimatedAttribute> {
        val particleLayer = layer as? ParticleLayer ?: return emptyList()
        val particle = particleLayer.particleSystem ?: return emptyList()
        val particleState = particle.particleState
        // Uses identity (===), so every control built here goes stale once the layer holds another
        // system or the system holds another state object, even an equal one.
        fun isCurrent(): Boolean =
            alive() && particleLayer.particleSystem === particle && particle.particleState === particleState

        // Every control's changed callback points here. It sets the modified flag on the state
        // captured at build time, not on whatever state the system holds later.
        fun markParticleStateChanged() {
            particleState.isModified = true
            particleLayer.markChanged(true)
        }

        val controls = mutableListOf<AnimatedAttribute>()
        val colorParams = particle.colorRangeParam
        // The static branch is taken when useAnimationParam.w() is anything but true (false or
        // null) and the first gradient has at least one color; `?.isNotEmpty() == true` treats
        // null colors as empty. In this branch, writes pass the edited gradient together with the
        // current second gradient of color_range, and capture stores both as a two-element array.
        if (colorParams.useAnimationParam.w() != true && particleState.color_range.first.colors?.isNotEmpty() == true) {
            // Uses the same id as the animated branch, so the color control keeps one id whichever
            // mode is active.
            controls += AnimatedAttribute(
                layer = particleLayer,
                id = "layer:${particleLayer.getLayerId()}/attribute:particle/color",
                name = "粒子初始颜色",
                obj = null,
                codec = buildGradientColorType(particleState.color_range.first),
                alive = { isCurrent() && colorParams.useAnimationParam.w() != true },
                changed = ::markParticleStateChanged,
                navigation = { attachColorTextureEditor(particleLayer, it) },
                staticAccess = StateBinding(
                    read = { particleState.color_range.first },
                    write = { colorParams.staticParam.A(Pair(it as GradientColor, particleState.color_range.second)) },
                    capture = {
                        ObjectSerializer.toJson(arrayOf(particleState.color_range.first, particleState.color_range.second))
                    },
                    restore = { json ->
                        val colors = ObjectSerializer.fromJson(json, Array<GradientColor>::class.java)
                        colorParams.staticParam.A(Pair(colors[0], colors[1]))
                    },
                ),
            )
        } else if (colorParams.useAnimationParam.w() == true && colorParams.animatedLazy.isInitialized() && colorParams.animatedLazy.value != null) {
            // An animated initial color is edited through its keyframes.
            val animation = colorParams.animatedLazy.value!!
            // Only the first keyframe's start value is used, and only to pick the codec and check
            // that it has colors. With no keyframes it is null and no control is added.
            val color = animation.keyframes.firstOrNull()?.startValue as GradientColor?
            if (color != null && color.colors?.isNotEmpty() == true) {
                // This control has no staticAccess; obj is the animation itself. The alive check
                // also fails once animatedLazy holds a different animation object.
                controls += AnimatedAttribute(
                    layer = particleLayer,
                    id = "layer:${particleLayer.getLayerId()}/attribute:particle/color",
                    name = "粒子初始颜色",
                    obj = animation,
                    codec = buildGradientColorType(color),
                    alive = {
                        isCurrent() && colorParams.useAnimationParam.w() == true && colorParams.animatedLazy.value === animation
                    },
                    changed = ::markParticleStateChanged,
                    navigation = { attachColorTextureEditor(particleLayer, it) },
                    onAnimated = { allowed, _ ->
                        if (!allowed) {
                            // Reason code shared with setModifierEnabled when an existing
                            // animation blocks the change.
                            throw MotionRejected("attribute_has_existing_animation")
                        }
                    },
                )
            }
        }

        // Cast to Int?, so a missing value gives null. Null or any other emitter type matches no
        // branch: no direction controls are added, but modifier controls still follow.
        val emitterType = particle.emitterTypeParam.w() as Int?
        when (emitterType) {
            // Cube directions are bounded to ±1 per axis. Passing false for editSpace means no
            // space-model editor is offered. isAvailable re-checks the emitter type whenever alive
            // is evaluated.
            ParticleSystem.EMITTER_CUBE -> addDirectionRangeControls(
                particleLayer, controls, ::markParticleStateChanged, ::isCurrent, "cubeDirection", "长方体发射方向",
                particle.cubeDirectionParam, 1f, { isParticleTypeIs(particle, ParticleSystem.EMITTER_CUBE) }, false,
            )
            // Point directions allow ±10 per axis, unlike the ±1 used for cube and mesh.
            ParticleSystem.EMITTER_POINT -> addDirectionRangeControls(
                particleLayer, controls, ::markParticleStateChanged, ::isCurrent, "pointDirection", "点发射方向",
                particle.pointDirectionParam, 10f, { isParticleTypeIs(particle, ParticleSystem.EMITTER_POINT) }, false,
            )
            // The normals toggle is always added for mesh emitters. The manual direction controls
            // depend on the toggle's state at build time, so switching it later needs a rebuild to
            // add them.
            ParticleSystem.EMITTER_MESH -> {
                val useNormals = particle.meshUseNormalsParam
                // Read and capture go through checkNotNull, so a null from useNormals.w() throws.
                // Restore uses toBooleanStrict, so only "true" or "false" is accepted and any
                // other text throws IllegalArgumentException.
                controls += AnimatedAttribute(
                    layer = particleLayer,
                    id = "layer:${particleLayer.getLayerId()}/attribute:particle/meshUseNormals",
                    name = "沿网格法线发射粒子",
                    obj = null,
                    codec = AttributeSpec.FACTORY.booleanSpec(),
                    alive = { isCurrent() && isMesh(particle) },
                    changed = ::markParticleStateChanged,
                    navigation = null,
                    staticAccess = StateBinding(
                        read = { checkNotNull(useNormals.w()) },
                        write = { useNormals.A(it as Boolean) },
                        capture = { checkNotNull(useNormals.w()).toString() },
                        restore = { useNormals.A(it.toBooleanStrict()) },
                    ),
                )
                // Requires w() to be exactly false; null counts as not manual and adds no
                // direction controls.
                if (isManualDirection(useNormals, particle)) {
                    addDirectionRangeControls(
                        particleLayer, controls, ::markParticleStateChanged, ::isCurrent, "meshDirection", "网格发射方向",
                        particle.meshDirectionParam, 1f, { isManualDirection(useNormals, particle) }, false,
                    )
                }
            }
        }
        // Modifier controls are added for every emitter type, including when no direction branch
        // matched.
        addSizeAndRotationControls(particle, particleState, controls, particleLayer, ::markParticleStateChanged, ::isCurrent)

        return controls
    }

    /**
     * Processes six modifier types in a fixed order. Each one passes a key that becomes part of
     * the control id, and a callback that addModifierControl runs only when that modifier exists
     * and is enabled.
     */
    private fun addSizeAndRotationControls(
        particle: ParticleSystem,
        particleState: ParticleSystemState,
        controls: MutableList<AnimatedAttribute>,
        particleLayer: ParticleLayer,
        markParticleStateChanged: () -> Unit,
        isCurrent: () -> Boolean,
    ) {
        run {
            val modifierType = ParticleSystem.MODIFIER_ROTATION
            val title = "粒子角速度"

            // The callback receives the found modifier, so its parameter controls are bound to
            // that modifier's modifyId.
            addModifierControl(particle, particleState, controls, particleLayer, markParticleStateChanged, isCurrent, modifierType, "rotation", title) { addRotationSpeedControl(particle, controls, particleLayer, markParticleStateChanged, isCurrent, it) }
        }
        run {
            val modifierType = ParticleSystem.MODIFIER_ACCELERATION
            val title = "粒子加速度"
            addModifierControl(particle, particleState, controls, particleLayer, markParticleStateChanged, isCurrent, modifierType, "acceleration", title) { addAccelerationControl(particle, controls, particleLayer, markParticleStateChanged, isCurrent, it) }
        }
        run {
            val modifierType = ParticleSystem.MODIFIER_VELOCITY_LIMIT
            val title = "粒子限速"
            addModifierControl(particle, particleState, controls, particleLayer, markParticleStateChanged, isCurrent, modifierType, "velocityLimit", title) { addVelocityLimitControls(particle, controls, particleLayer, markParticleStateChanged, isCurrent, it) }
        }
        run {
            val modifierType = ParticleSystem.MODIFIER_SIZE_OVER_LIFETIME
            val title = "粒子生命周期大小变化"
            addModifierControl(particle, particleState, controls, particleLayer, markParticleStateChanged, isCurrent, modifierType, "sizeOverLifetime", title) {
                addSizeOverLifetimeControl(
                    particle,
                    controls,
                    particleLayer,
                    markParticleStateChanged,
                    isCurrent,
                    it
                )
            }
        }
        run {
            val modifierType = ParticleSystem.MODIFIER_COLOR_OVER_LIFETIME
            val title = "粒子生命周期颜色变化"
            addModifierControl(particle, particleState, controls, particleLayer, markParticleStateChanged, isCurrent, modifierType, "colorOverLifetime", title) {
                addColorOverLifetimeControl(
                    particle,
                    controls,
                    particleLayer,
                    markParticleStateChanged,
                    isCurrent,
                    it
                )
            }
        }
        run {
            val modifierType = ParticleSystem.MODIFIER_OPACITY_OVER_LIFETIME
            val title = "粒子生命周期不透明度变化"
            // The opacity modifier gets an empty callback, so it never has parameter controls,
            // only a toggle, and the toggle appears only when the modifier already exists.
            addModifierControl(particle, particleState, controls, particleLayer, markParticleStateChanged, isCurrent, modifierType, "opacityOverLifetime", title) { }
        }
    }

    /**
     * A single scalar parameter named speed, bounded to -180..180 in degrees/s; the scale factor
     * is passed to the spec for converting between the stored value and the shown one.
     */
    private fun addRotationSpeedControl(
        particle: ParticleSystem,
        controls: MutableList<AnimatedAttribute>,
        particleLayer: ParticleLayer,
        markParticleStateChanged: () -> Unit,
        isCurrent: () -> Boolean,
        modifier: PropertyModifierData,
    ) {
        addScalarRangeControl(
            particle,
            controls,
            particleLayer,
            markParticleStateChanged,
            isCurrent,
            modifier,
            controlId = "rotation/speed",
            paramName = "speed",
            title = "粒子角速度",
            type = AttributeSpec.FACTORY.scaledNumberSpec(-180f, 180f, unit = "degrees/s", scale = 57.29578f),
        )
    }

    /**
     * A three-component parameter bounded to ±1000 on each axis.
     */
    private fun addAccelerationControl(
        particle: ParticleSystem,
        controls: MutableList<AnimatedAttribute>,
        particleLayer: ParticleLayer,
        markParticleStateChanged: () -> Unit,
        isCurrent: () -> Boolean,
        modifier: PropertyModifierData,
    ) {
        addVector3ParamControl(
            particle,
            controls,
            particleLayer,
            markParticleStateChanged,
            isCurrent,
            modifier,
            controlId = "acceleration/value",
            paramName = "acceleration",
            title = "粒子加速度",
            type = AttributeSpec.FACTORY.point3dSpec(-1000f, 1000f, unit = "world units/s²"),
        )
    }

    /**
     * Adds up to three controls for one modifier. The max-velocity vector is unbounded
     * (±Float.MAX_VALUE); damping and drag are scalars in 0..1. Each one is skipped on its own
     * when its parameter is missing or not in the expected constant shape.
     */
    private fun addVelocityLimitControls(
        particle: ParticleSystem,
        controls: MutableList<AnimatedAttribute>,
        particleLayer: ParticleLayer,
        markParticleStateChanged: () -> Unit,
        isCurrent: () -> Boolean,
        modifier: PropertyModifierData,
    ) {
        addVector3ParamControl(particle, controls, particleLayer, markParticleStateChanged, isCurrent, modifier, controlId = "velocityLimit/max", paramName = "maxVelocity", title = "粒子各轴速度上限", type = AttributeSpec.FACTORY.point3dSpec(-Float.MAX_VALUE, Float.MAX_VALUE, unit = "world units/s"))
        addScalarRangeControl(particle, controls, particleLayer, markParticleStateChanged, isCurrent, modifier, controlId = "velocityLimit/damping", paramName = "damping", title = "粒子速度阻尼", type = AttributeSpec.FACTORY.scaledNumberSpec(0f, 1f))
        addScalarRangeControl(particle, controls, particleLayer, markParticleStateChanged, isCurrent, modifier, controlId = "velocityLimit/drag", paramName = "drag", title = "粒子速度阻力", type = AttributeSpec.FACTORY.scaledNumberSpec(0f, 1f))
    }

    /**
     * Editable only while the parameter is random with exactly one float in each of first and
     * second. Example: first=[0.5], second=[2] is shown as [0.5, 2]. Writing [1, 3] builds a new
     * object with first=[1] and second=[3], copying name, type, ctr0, ctr1 and both progress
     * fields from the old one.
     */
    private fun addSizeOverLifetimeControl(
        particle: ParticleSystem,
        controls: MutableList<AnimatedAttribute>,
        particleLayer: ParticleLayer,
        markParticleStateChanged: () -> Unit,
        isCurrent: () -> Boolean,
        modifier: PropertyModifierData,
    ) {
        addModifierParamControl(
            particle,
            controls,
            particleLayer,
            markParticleStateChanged,
            isCurrent,
            modifier,
            controlId = "sizeOverLifetime/range",
            paramName = "size_modifier",
            title = "粒子生命周期大小变化范围",
            type = buildMinMaxType(),
            isConstant = { it.isRandom() && it.first.size == 1 && it.second.size == 1 },
            toJsonValue = { floatArrayOf(it.first[0], it.second[0]) },
            withValue = { old, value ->
                val range = value as FloatArray
                UnityValueObject(
                    old.name,
                    old.type,
                    floatArrayOf(range[0]),
                    floatArrayOf(range[1]),
                    old.ctr0,
                    old.ctr1,
                    old.begin_progress,
                    old.end_progress,
                )
            },
        )
    }

    /**
     * Returns with no control when the color parameter is missing, not constant, or has fewer than
     * 5 floats. The codec is chosen from the gradient at build time, so the choice between plain
     * color and gradient is made once.
     */
    private fun addColorOverLifetimeControl(
        particle: ParticleSystem,
        controls: MutableList<AnimatedAttribute>,
        particleLayer: ParticleLayer,
        markParticleStateChanged: () -> Unit,
        isCurrent: () -> Boolean,
        modifier: PropertyModifierData,
    ) {
        val value = modifier.getParam("color") ?: return
        // The same test is repeated in isConstant below, so the control goes stale if the
        // parameter later stops meeting it.
        if (!value.isConst() || value.first.size < 5) return
        addModifierParamControl(
            particle,
            controls,
            particleLayer,
            markParticleStateChanged,
            isCurrent,
            modifier,
            controlId = "colorOverLifetime/value",
            paramName = "color",
            title = "粒子生命周期颜色",
            type = buildGradientColorType(value.firstToGradient()),
            isConstant = { it.isConst() && it.first.size >= 5 },
            toJsonValue = { it.firstToGradient() },
            withValue = { old, gradient ->
                replaceValue(old, UnityValueObject.toFloatArray(gradient as GradientColor))
            },
        )
    }

    /**
     * Accepts only a constant parameter holding exactly one float. A write replaces it with [v],
     * set into both first and second through replaceValue.
     */
    private fun addScalarRangeControl(
        particle: ParticleSystem,
        controls: MutableList<AnimatedAttribute>,
        particleLayer: ParticleLayer,
        markParticleStateChanged: () -> Unit,
        isCurrent: () -> Boolean,
        modifier: PropertyModifierData,
        controlId: String,
        paramName: String,
        title: String,
        type: AttributeSpec,
    ) {
        addModifierParamControl(
            particle, controls, particleLayer, markParticleStateChanged, isCurrent, modifier, controlId, paramName, title, type,
            isConstant = { it.isConst() && it.first.size == 1 },
            toJsonValue = { it.first[0] },
            withValue = { old, value -> replaceValue(old, floatArrayOf(value as Float)) },
        )
    }

    /**
     * Accepts only a constant parameter with exactly three floats, exposed as Point3D(x, y, z). A
     * write stores them back in the same x, y, z order.
     */
    private fun addVector3ParamControl(
        particle: ParticleSystem,
        controls: MutableList<AnimatedAttribute>,
        particleLayer: ParticleLayer,
        markParticleStateChanged: () -> Unit,
        isCurrent: () -> Boolean,
        modifier: PropertyModifierData,
        controlId: String,
        paramName: String,
        title: String,
        type: AttributeSpec,
    ) {
        addModifierParamControl(
            particle, controls, particleLayer, markParticleStateChanged, isCurrent, modifier, controlId, paramName, title, type,
            isConstant = { it.isConst() && it.first.size == 3 },
            toJsonValue = { Point3D(it.first[0], it.first[1], it.first[2]) },
            withValue = { old, value ->
                val point = value as Point3D
                replaceValue(old, floatArrayOf(point.x, point.y, point.z))
            },
        )
    }

    /**
     * Shared builder for all modifier parameter controls. It adds nothing when the live modifier
     * lacks the parameter or isConstant rejects it. Read, write and capture look the parameter up
     * again each time and throw through checkNotNull if it is gone. The alive check gates them on
     * the same conditions, and restore replaces the whole object with the captured JSON.
     */
    private fun addModifierParamControl(
        particle: ParticleSystem,
        controls: MutableList<AnimatedAttribute>,
        particleLayer: ParticleLayer,
        markParticleStateChanged: () -> Unit,
        isCurrent: () -> Boolean,
        modifier: PropertyModifierData,
        controlId: String,
        paramName: String,
        title: String,
        type: AttributeSpec,
        isConstant: (UnityValueObject) -> Boolean,
        toJsonValue: (UnityValueObject) -> Any,
        withValue: (UnityValueObject, Any) -> UnityValueObject,
    ) {
        // Captured once; write and restore resolve their target by this type even if the modifier
        // changes later.
        val modifierType = modifier.modifierType
        val value = findModifierParam(particle, modifier, paramName) ?: return
        if (!isConstant(value)) return
        controls += AnimatedAttribute(
            layer = particleLayer,
            id = "layer:${particleLayer.getLayerId()}/attribute:particle/modifier/${controlId}",
            name = title,
            obj = null,
            codec = type,
            alive = { isCurrent() && isModifierParamActive(particle, modifier, isConstant, paramName) },
            changed = markParticleStateChanged,
            navigation = null,
            staticAccess = StateBinding(
                read = { getModifierParamValue(toJsonValue, particle, modifier, paramName) },
                write = { setModifierParamValue(withValue, particle, modifier, paramName, modifierType, it) },
                capture = { setModifierParamValueJson(particle, modifier, paramName) },
                restore = { setUnityValueObject(particle, modifierType, paramName, ObjectSerializer.fromJson(it, UnityValueObject::class.java)) },
            ),
        )
    }

    /**
     * Returns false when the modifier has left the system, is disabled, no longer has the
     * parameter, or the parameter no longer has the shape isConstant accepts.
     */
    private fun isModifierParamActive(
        particle: ParticleSystem,
        modifier: PropertyModifierData,
        isConstant: (UnityValueObject) -> Boolean,
        paramName: String,
    ): Boolean {
        // Looks up by modifyId rather than using the passed object, so a restored instance with
        // the same id still matches.
        val liveModifier = particle.findModifierById(modifier.modifyId) ?: return false
        if (!liveModifier.enable) return false
        val value = findModifierParam(particle, modifier, paramName) ?: return false
        return isConstant(value)
    }

    /**
     * Returns null when either the modifier or its parameter is absent.
     */
    private fun findModifierParam(
        particle: ParticleSystem,
        modifier: PropertyModifierData,
        paramName: String,
    ): UnityValueObject? = particle.findModifierById(modifier.modifyId)?.getParam(paramName)

    /**
     * Finds the target property by modifier type and parameter name; checkNotNull throws
     * IllegalStateException when there is none.
     */
    private fun setUnityValueObject(particle: ParticleSystem, modifierType: Int, paramName: String, value: UnityValueObject) {
        checkNotNull(particle.getParamDependencyParam(modifierType, paramName)).A(value)
    }

    /**
     * toJsonValue picks the parameter's shape: one float, a Point3D, a [min, max] pair, or a
     * gradient.
     */
    private fun getModifierParamValue(
        toJsonValue: (UnityValueObject) -> Any,
        particle: ParticleSystem,
        modifier: PropertyModifierData,
        paramName: String,
    ): Any = toJsonValue(checkNotNull(findModifierParam(particle, modifier, paramName)))

    /**
     * Builds the new object from the current one, so fields the control does not edit are carried
     * over by withValue.
     */
    private fun setModifierParamValue(
        withValue: (UnityValueObject, Any) -> UnityValueObject,
        particle: ParticleSystem,
        modifier: PropertyModifierData,
        paramName: String,
        modifierType: Int,
        value: Any,
    ) {
        setUnityValueObject(particle, modifierType, paramName, withValue(checkNotNull(findModifierParam(particle, modifier, paramName)), value))
    }

    /**
     * Captures the whole UnityValueObject, not just the edited part, so restore can put it back
     * exactly.
     */
    private fun setModifierParamValueJson(particle: ParticleSystem, modifier: PropertyModifierData, paramName: String): String =
        ObjectSerializer.toJson(checkNotNull(findModifierParam(particle, modifier, paramName)))

    /**
     * Adds nothing when the system has no template for this type. The count check guards against
     * ambiguous states. With two rotation modifiers in propModifiers and one found by name, 2 > 1
     * skips the toggle and the parameters. With one modifier of the type but none found by name, 1
     * > 0 skips them too.
     */
    private fun addModifierControl(
        particle: ParticleSystem,
        particleState: ParticleSystemState,
        controls: MutableList<AnimatedAttribute>,
        particleLayer: ParticleLayer,
        markParticleStateChanged: () -> Unit,
        isCurrent: () -> Boolean,
        modifierType: Int,
        modifierKey: String,
        title: String,
        addParams: (PropertyModifierData) -> Unit = {},
    ) {
        val template = particle.findTemplateByType(modifierType) ?: return
        val supported = particleState.propModifiers.count { it.modifierType == modifierType }
        // Skip when the state holds more modifiers of this type than the single one that can be edited.
        if (supported > if (findModifier(particle, modifierType, template) == null) 0 else 1) return
        // The opacity modifier only gets a toggle once it exists.
        if (findModifier(particle, modifierType, template) != null || modifierType != ParticleSystem.MODIFIER_OPACITY_OVER_LIFETIME) {
            // The toggle's alive check only tests isCurrent, so it stays usable while the modifier
            // is added, disabled or restored.
            controls += AnimatedAttribute(
                layer = particleLayer,
                id = "layer:${particleLayer.getLayerId()}/attribute:particle/modifier/${modifierKey}/enabled",
                name = "启用${title}",
                obj = null,
                codec = AttributeSpec.FACTORY.booleanSpec(),
                alive = { isCurrent() },
                changed = markParticleStateChanged,
                navigation = null,
                staticAccess = StateBinding(
                    read = {
                        isModifierEnabled(particle, modifierType, template)
                    },
                    write = {
                        setModifierEnabled(particle, template, modifierType, particleState, it)
                    },
                    capture = {
                        serializeModifierSnapshot(particleState, particle, modifierType, template)
                    },
                    restore = {
                        applyModifierSnapshot(particle, particleState, modifierType, template, it)
                    },
                ),
            )
        }
        // Parameter controls exist only for a modifier that was found and enabled at build time.
        findModifier(particle, modifierType, template)?.takeIf { it.enable }?.let(addParams)
    }

    /**
     * A missing modifier reads as disabled.
     */
    private fun isModifierEnabled(particle: ParticleSystem, modifierType: Int, template: ParticleSystem.ModifierTemplate): Boolean {
        return findModifier(particle, modifierType, template)?.enable ?: false
    }

    /**
     * Enabling when no enabled modifier is found adds a new modifier created from the template; it
     * does not flip the enable flag of the found one. Disabling calls disableModifierData on the
     * enabled one. Every other combination changes nothing.
     */
    private fun setModifierEnabled(particle: ParticleSystem, template: ParticleSystem.ModifierTemplate, modifierType: Int, particleState: ParticleSystemState, value: Any) {
        val enabled = value as Boolean
        val existing = findModifier(particle, modifierType, template)
        if (enabled && existing?.enable != true) {
            // Refuses to enable while a curve parameter of the found modifier has no animatable
            // state. For modifier type 3 and parameter speed, the key checked is "3_speed".
            if (hasUnbakedCurve(particleState, modifierType, existing)) {
                throw MotionRejected("attribute_has_existing_animation")
            }
            particle.addModifier(template.createModifierData(particle))
        } else if (!enabled && existing != null && existing.enable) {
            particle.disableModifierData(existing)
        }
    }

    /**
     * Matches by type and the template's propName, so a modifier of the same type under another
     * name is not found here.
     */
    private fun findModifier(particle: ParticleSystem, modifierType: Int, template: ParticleSystem.ModifierTemplate): PropertyModifierData? {
        return particle.findModifierByName(modifierType, template.propName)
    }

    /**
     * A null modifier has no parameters and yields false.
     */
    private fun hasUnbakedCurve(particleState: ParticleSystemState, modifierType: Int, modifier: PropertyModifierData?): Boolean {
        return (modifier?.params ?: emptyList()).any { param ->
            param.isCurve() && particleState.findAnimatableState("${modifierType}_${param.name}") == null
        }
    }

    /**
     * When no modifier is found, the snapshot holds index -1 and a null modifier.
     */
    private fun serializeModifierSnapshot(particleState: ParticleSystemState, particle: ParticleSystem, modifierType: Int, template: ParticleSystem.ModifierTemplate): String {
        val modifier = findModifier(particle, modifierType, template)
        val index = modifier?.let { modifier ->
            particleState.propModifiers.indexOf(modifier)
        } ?: -1
        return ObjectSerializer.toJson(ModifierSnapshot(index, modifier))
    }

    /**
     * Removes the current modifier, then re-inserts the saved one at its saved index. When the
     * saved modifyId matches, the current instance is kept and only enable and params are copied
     * onto it. A snapshot with no modifier leaves the modifier removed.
     */
    private fun applyModifierSnapshot(particle: ParticleSystem, particleState: ParticleSystemState, modifierType: Int, template: ParticleSystem.ModifierTemplate, json: String) {
        val snapshot = ObjectSerializer.fromJson(json, ModifierSnapshot::class.java)
        val current = findModifier(particle, modifierType, template)
        current?.let { particleState.propModifiers.remove(it) }
        snapshot.modifier?.let { saved ->
            val target = current?.takeIf { oldModifier -> oldModifier.modifyId == saved.modifyId } ?: saved
            target.enable = saved.enable
            target.params = saved.params
            particleState.propModifiers.add(snapshot.index, target)
            target
        }

        // Observers of the modifier hear the old and the restored copy (none when it was removed).
        particle.modifiersChanged()
    }

    /**
     * Adds two controls, for index 0 (min) and index 1 (max) of the same Point3D array. Both are
     * bounded to ±range on each axis and share the same availability check.
     */
    private fun addDirectionRangeControls(
        particleLayer: ParticleLayer,
        controls: MutableList<AnimatedAttribute>,
        markParticleStateChanged: () -> Unit,
        isCurrent: () -> Boolean,
        controlId: String,
        title: String,
        value: ObservableProperty<Array<Point3D>>,
        range: Float,
        isAvailable: () -> Boolean,
        editSpace: Boolean = true,
    ) {
        // The index decides both the id suffix (min or max) and which element of the array is read
        // and written.
        listOf("下限", "上限").forEachIndexed { index, suffix ->
            controls += AnimatedAttribute(
                layer = particleLayer,
                id = "layer:${particleLayer.getLayerId()}/attribute:particle/${controlId}/${if (index == 0) "min" else "max"}",
                name = "${title}${suffix}",
                obj = null,
                codec = AttributeSpec.FACTORY.point3dSpec(-range, range, unit = "direction XYZ"),
                alive = { isCurrent() && isAvailable() },
                changed = markParticleStateChanged,
                navigation = if (editSpace) {
                    { activity: EditorActivity -> attachSpaceModelEditor(particleLayer, activity) }
                } else null,
                staticAccess = StateBinding(
                    read = { readPointDirection(value, index) },
                    write = {
                        writePointDirection(value, index, it)
                    },
                    capture = { serializePointDirection(value, index) },
                    restore = { setPointDirectionFromJson(value, index, it) },
                ),
            )
        }
    }

    /**
     * Throws when w() gives null; index is 0 or 1 from addDirectionRangeControls.
     */
    private fun readPointDirection(value: ObservableProperty<Array<Point3D>>, index: Int): Point3D =
        checkNotNull(value.w())[index]

    /**
     * Clones the array before replacing one element and passing it to A, so the array held before
     * the write is not modified in place.
     */
    private fun writePointDirection(value: ObservableProperty<Array<Point3D>>, index: Int, point: Any) {
        val points = checkNotNull(value.w()).clone()
        points[index] = point as Point3D
        value.A(points)
    }

    /**
     * Restore goes through the same write path as a normal edit.
     */
    private fun setPointDirectionFromJson(value: ObservableProperty<Array<Point3D>>, index: Int, json: String) {
        writePointDirection(value, index, ObjectSerializer.fromJson(json, Point3D::class.java))
    }

    private fun serializePointDirection(value: ObservableProperty<Array<Point3D>>, index: Int): String =
        ObjectSerializer.toJson(readPointDirection(value, index))

    /**
     * Pushes the editor onto the activity's root view stack.
     */
    private fun attachSpaceModelEditor(particleLayer: ParticleLayer, activity: EditorActivity) {
        activity.rootViewStack.push(ParticleSpaceModelUI(activity, particleLayer))
    }

    private fun attachColorTextureEditor(particleLayer: ParticleLayer, activity: EditorActivity) {
        activity.rootViewStack.push(ParticleColorTextureUI(activity, particleLayer))
    }

    /**
     * A null emitter type equals no value, so every check fails while it is unset.
     */
    private fun isParticleTypeIs(particle: ParticleSystem, value: Int): Boolean {
        return particle.emitterTypeParam.w() as Int? == value
    }

    private fun isMesh(particle: ParticleSystem): Boolean = isParticleTypeIs(particle, ParticleSystem.EMITTER_MESH)

    private fun isManualDirection(useNormals: ObservableProperty<Boolean>, particle: ParticleSystem): Boolean =
        isMesh(particle) && useNormals.w() == false

    /**
     * Returns the plain gradient spec when any color differs from the first; for example, [c, c,
     * c] is edited as one color and [c, d] as a gradient. Otherwise it returns a spec with the
     * color type and unit, no bounds, and the gradient state type: read shows colors[0], and write
     * builds a pure-color gradient from the edited color. colors[0] throws on an empty list, which
     * the color-control callers rule out before calling.
     */
    fun buildGradientColorType(color: GradientColor): AttributeSpec {
        val colors = color.colors
        val firstColor = colors[0]
        if (colors.size > 1) {
            for (c in colors) {
                if (c != firstColor) {
                    return AttributeSpec.FACTORY.gradientSpec()
                }
            }
        }
        // A single-color gradient is edited as a plain color.
        val colorSpec = AttributeSpec.FACTORY.colorSpec()
        val gradientSpec = AttributeSpec.FACTORY.gradientSpec()
        return AttributeSpec(
            colorSpec.type,
            colorSpec.unit,
            null,
            null,
            gradientSpec.stateType,
            { colorSpec.read((it as GradientColor).colors[0]) },
            { element, _ -> GradientColor.createPureColor(colorSpec.write(element, firstColor) as Int) },
        )
    }

    /**
     * Puts the same array into both first and second, which makes the result constant, and copies
     * every other field from old.
     */
    fun replaceValue(old: UnityValueObject, value: FloatArray): UnityValueObject {
        return UnityValueObject(old.name, old.type, value, value, old.ctr0, old.ctr1, old.begin_progress, old.end_progress)
    }

    /**
     * The value is a FloatArray [min, max] shown as a JSON array. Writes read exactly two floats
     * in 0..Float.MAX_VALUE and are refused when min > max. For example, [1, 2] is accepted as
     * [1f, 2f], and [2, 1] throws MotionRejected.
     */
    fun buildMinMaxType(): AttributeSpec {
        val rangeSpec = AttributeSpec.FACTORY.pointFSpec(0f, Float.MAX_VALUE, "min/max")
        return AttributeSpec(
            rangeSpec.type,
            rangeSpec.unit,
            rangeSpec.min,
            rangeSpec.max,
            rangeSpec.stateType,
            { value ->
                val array = JsonArray()
                for (f in value as FloatArray) {
                    array.add(f)
                }
                array
            },
            { element, _ ->
                val values = AttributeSpec.FACTORY.readFloatList(element, 2, 0f, Float.MAX_VALUE)
                if (values[0] > values[1]) {
                    throw MotionRejected("attribute_invalid_value")
                }
                values.toFloatArray()
            },
        )
    }

    /**
     * Serialized by capture and read back by restore; index -1 with a null modifier records that
     * no modifier existed.
     */
    data class ModifierSnapshot(
        val index: Int,
        val modifier: PropertyModifierData?,
    )

}
