/*
 * Builds the basic settings panel for one particle layer. The layout is inflated at construction,
 * and the editors for emitter shape, initial position, spawn rate, maximum count, rotation range,
 * lifetime and size are wired up one message later, once every field exists. Each editor reads and
 * writes the layer's particle system. Each block passed to a parameter's `a` refreshes the
 * matching row, and the handle it returns is disposed through a pop callback. Emitter type edits
 * go through a nested enum op that records an undoable action, and rotation is edited in degrees
 * but stored in radians.
 */
package layout.ae.ui.particle

import app.async.Predicate
import app.callback.ActionCallback
import android.util.Pair
import android.view.LayoutInflater
import app.animation.animatable.AnimatableValue
import app.animation.animatable.BaseAnimatableValue
import app.calsario.ChoiceItem
import app.calsario.FloatValueProperty
import app.calsario.IntValueFunction
import app.calsario.Point3DProperty
import callbacks.EditorView
import com.airbnb.lottie.model.ObservableProperty
import com.airbnb.lottie.persist.AEVariable
import com.airbnb.lottie.persist.Point3D
import com.airbnb.lottie.persist.kDefaultParticleCount
import com.elrirel.R
import com.elrirel.utils.UserAction
import app.config.MakerHub
import app.convert.FloatConverter
import app.ui.binding.ParticleSizeBinding
import layout.common.iviews.ViewWithNotifyImpl
import app.particle.ParticleLayer
import app.particle.ParticleSystem
import app.particle.ParticleLayerTag
import app.ui.ValueEditor
import app.util2.AppLogger
import app.editor.valueop.EnumValueOp
import app.editor.valueop.ExclusiveVisibilityGroup
import app.editor.valueop.FloatValueOp
import app.editor.valueop.IdentityValueTransform
import app.editor.valueop.PairValueOp
import app.editor.valueop.Point3DValueOp
import app.editor.valueop.ValueEditCallback
import app.view3.ScrollUtils

class ParticleBasicUI(
    workspace: EditorView,
    val layer: ParticleLayer,
) : ViewWithNotifyImpl(workspace) {
    /**
     * Binding inflated in init and attached to this view; setupEditors reaches every row through
     * it.
     */
    val ff: ParticleSizeBinding
    val uniqueSelector = ExclusiveVisibilityGroup()

    /**
     * Rereads layer.particleSystem on each access, so edits always target the layer's present
     * system; the !! throws if the layer has none.
     */
    val currentParticle: ParticleSystem get() = layer.particleSystem!!

    /**
     * Converter shared by SpawnRateEditor and MaxCountEditor so float steppers can drive their Int
     * parameters.
     */
    val int2float: FloatConverter<Int>

    /**
     * Degree-valued view over the rotation range, handed to the rotation row's PairValueOp.
     */
    val rotationRangeDep: ObservableProperty<Pair<Float, Float>>

    init {
        // Passing true attaches the inflated layout to this view, so every row exists before any
        // editor is configured.
        ff = ParticleSizeBinding.inflate(LayoutInflater.from(context), this, true)
        val emitterTypeSub = currentParticle.emitterTypeParam.a { old, value ->
            ff.shape.refreshValue()
        }
        addOnpopCallback {
            emitterTypeSub.dispose()
            uniqueSelector.release()
        }
        // Posting defers setupEditors until this init block has finished. That matters because
        // int2float and rotationRangeDep are assigned further down, and SpawnRateEditor,
        // MaxCountEditor and the rotation row read them.
        post {
            setupEditors()
        }
        val posSub = currentParticle.positionParam.staticParam.a { old, new ->
            ff.initPos.refreshValue()
        }
        addOnpopCallback { posSub.dispose() }
        int2float = IntFloatConverter()
        val spawnSub = currentParticle.spawnRateParam.staticParam.a { old, new ->
            ff.spawnRate.refreshValue()
        }
        addOnpopCallback { spawnSub.dispose() }
        val maxCountSub = currentParticle.maxParticleCountParam.staticParam.a { old, new ->
            ff.maxCount.refreshValue()
        }
        addOnpopCallback { maxCountSub.dispose() }
        // the editor works in degrees, the particle stores the range in radians
        rotationRangeDep = ObservableProperty({
            currentParticle.rotationRangeParam.staticParam.A(
                Pair(Math.toRadians(it!!.first.toDouble()).toFloat(), Math.toRadians(it.second.toDouble()).toFloat())
            )
            it
        }, {
            val v = currentParticle.rotationRangeParam.staticParam.w()!!
            Pair(Math.toDegrees(v.first.toDouble()).toFloat(), Math.toDegrees(v.second.toDouble()).toFloat())
        })
    }

    private fun setupEditors() {
        // 设置编辑
        ff.shape.valueOp = EmitterTypeValueOp(workspace, layer, this)
        ff.shape.refreshValue()
        // Clicking the shape row opens the space model panel for the same layer on top of the
        // settings stack.
        ff.shape.onClickHandler = ActionCallback {
            val spaceModelEditor = ParticleSpaceModelUI(workspace, layer)
            workspace.settings.push(spaceModelEditor)
        }
        register(ff.shape)

        // 设置初始位置
        ff.initPos.valueOp = InitPosEditor()
        ff.initPos.refreshValue()
        // 初始位置不支持动画移动
        ff.initPos.supportMoveAnimation = false

        // The block builds the choice item for animating the position. It casts the animated value
        // to a Point3D animatable, so the layer must hold that type.
        ff.initPos.setAnimatableItem(workspace, layer.a, currentParticle.positionParam.useAnimationParam) {
            val value = currentParticle.positionParam.animatedLazy.value as BaseAnimatableValue<Point3D, Point3D>
            val prop =
                Point3DProperty(
                    workspace, value,
                    context.getString(R.string.particle_edit_init_pos), Point3D(2f, 2f, 2f), Point3D(0f, 0f, 0f)
                )
            ChoiceItem(value, ff.initPos.name, prop)
        }
        register(ff.initPos)

        ff.spawnRate.valueOp = SpawnRateEditor()
        ff.spawnRate.refreshValue()
        ff.spawnRate.supportMoveAnimation = false
        // The animated spawn rate gets an Int property whose labels reuse the row's name; the
        // choice item wraps the same cast value.
        ff.spawnRate.setAnimatableItem(workspace, layer.a, currentParticle.spawnRateParam.useAnimationParam) {
            val prop =
                IntValueFunction(
                    workspace, (currentParticle.spawnRateParam.animatedLazy.value as BaseAnimatableValue<Int, Int>),
                    context.getString(R.string.particle_edit_spawn_rate), Int.MAX_VALUE, 0,
                    1, 100, ff.spawnRate.name
                )

            ChoiceItem((currentParticle.spawnRateParam.animatedLazy.value as BaseAnimatableValue<Int, Int>), ff.spawnRate.name, prop)
        }
        register(ff.spawnRate)

        ff.maxCount.valueOp = MaxCountEditor()
        ff.maxCount.refreshValue()
        ff.maxCount.supportMoveAnimation = false
        register(ff.maxCount)
        // Max count is registered before its animatable item is attached, while the other rows
        // attach first and register after.
        ff.maxCount.setAnimatableItem(workspace, layer.a, currentParticle.maxParticleCountParam.useAnimationParam) {
            val prop =
                IntValueFunction(
                    workspace, (currentParticle.maxParticleCountParam.animatedLazy.value as BaseAnimatableValue<Int, Int>),
                    context.getString(R.string.particle_max_count), Int.MAX_VALUE, 0, 10, 10000, ff.maxCount.name
                )
            ChoiceItem((currentParticle.maxParticleCountParam.animatedLazy.value as BaseAnimatableValue<Int, Int>), ff.maxCount.name, prop)
        }

        // Tapping the hide image pops the top panel off the settings stack.
        ff.hideImage.setOnClickListener {
            workspace.settings.pop()
        }

        // The numbers passed here are in degrees, because rotationRangeDep converts to and from
        // the stored radians. A user value of 90 is stored as about 1.5708.
        ff.rotation.valueOp =
            PairValueOp(
                workspace,
                rotationRangeDep,
                R.string.particle_edit_rotation,
                Pair(context.getString(R.string.range_min), context.getString(R.string.range_max)),
                Pair(-360f, -360f),
                Pair(360f, 360f),
                Pair(1f, 1f),
                Pair(-180f, 180f),
                IdentityValueTransform(), this
            )
        
        ff.rotation.refreshValue()
        ff.rotation.supportMoveAnimation = false
        val rotationRangeListener = currentParticle.rotationRangeParam.staticParam.a { old, new ->
            ff.rotation.refreshValue()
        }
        addOnpopCallback { rotationRangeListener?.dispose() }
        // The animated rotation stays in radians. Its limits are ±2π, about ±6.2832, and the step
        // is one degree, about 0.01745. The last two lambdas convert a radian value to degrees and
        // a degree value back, passing null through, so π/2 appears as 90.
        ff.rotation.setAnimatableItem(workspace, layer.a, currentParticle.rotationRangeParam.useAnimationParam) {
            val prop =
                FloatValueProperty(
                    workspace, currentParticle.rotationRangeParam.animatedLazy.value as AnimatableValue<Float, Float>,
                    context.getString(R.string.particle_edit_rotation),
                    360f * kotlin.math.PI.toFloat() / 180f,
                    -360f * kotlin.math.PI.toFloat() / 180f,
                    Math.toRadians(1.0).toFloat(),
                    0f,
                    ff.rotation.name,
                    context.getString(R.string.degree),
                    { v -> v?.let { Math.toDegrees(it.toDouble()).toFloat() } },
                    { v -> v?.let { Math.toRadians(it.toDouble()).toFloat() } }
                )
            ChoiceItem(currentParticle.rotationRangeParam.animatedLazy.value as BaseAnimatableValue<Float, Float>, ff.rotation.name, prop)
        }
        register(ff.rotation)

        // Binds the rotation speed row to the property named speed on the rotation modifier of the
        // current particle system.
        ff.rotationSpeed.setProperty(workspace,this, ParticleSystem.MODIFIER_ROTATION, ParticleSystem.PROP_ROTATION, "speed", currentParticle)
        // The callback receives the expanded state. Only an explicit true scrolls the row into
        // view, so false or null leaves the scroll position alone.
        ff.rotationSpeed.runOnExpend = ActionCallback {
            AppLogger.error(ParticleLayerTag.getTag(), "expend:$it")
            if (it == true) {
                ScrollUtils.scrollChildIntoView(ff.scrollContainer,
                    ff.rotationSpeed)
            }
        }

        // 设置lifetime
        ff.lifetime.valueOp =
                PairValueOp(
                    workspace, currentParticle.lifetimeParam.staticParam, R.string.particle_edit_lifetime,
                    Pair(
                        context.getString(R.string.range_min),
                        context.getString(R.string.range_max)
                    ), Pair(0f, 0f), Pair(3600f, 3600f), Pair(0.1f, 0.1f), Pair(1f, 5f), IdentityValueTransform(), this,
                    formatHandler = Predicate {
                        // The casts assume both halves of the pair are Float. String.format uses
                        // the default locale, so the decimal separator may be a comma.
                        val lower = String.format("%.2f", (it.first as Float))
                        val upper = String.format("%.2f", (it.second as Float))
                        context.getString(R.string.lower) + ":" + lower + ", " + context.getString(
                            R.string.upper
                        ) + ":" + upper
                    },
                    formatNotifyHandler = Predicate {
                        String.format("%.2f", (it.first as Float)) + ", " + String.format("%.2f", (it.second as Float))
                    }
                )

        ff.lifetime.refreshValue()
        ff.lifetime.supportMoveAnimation = false
        val lifetimeRangeListener = currentParticle.lifetimeParam.staticParam.a { old, new ->
            ff.lifetime.refreshValue()
        }
        // The same seconds label is the suffix for both ends. The cast is needed to reach the
        // suffixes field declared on PairValueOp.
        val unit = context.getString(R.string.second)
        (ff.lifetime.valueOp as PairValueOp<*>).suffixes = Pair(unit, unit)
        addOnpopCallback { lifetimeRangeListener?.dispose() }
        register(ff.lifetime)
        ff.lifetime.setAnimatableItem(workspace, layer.a, currentParticle.lifetimeParam.useAnimationParam) {
            val prop =
                FloatValueProperty(
                    workspace, currentParticle.lifetimeParam.animatedLazy.value as AnimatableValue<Float, Float>,
                    context.getString(R.string.particle_edit_lifetime),
                    3600f, 0f, 0.1f, 2f, ff.lifetime.name, unit
                )
            ChoiceItem(currentParticle.lifetimeParam.animatedLazy.value as BaseAnimatableValue<Float, Float>, ff.lifetime.name, prop)
        }

        ff.size.supportMoveAnimation = false
        // Size uses the same two-decimal formatters as lifetime, but no unit suffix is set.
        ff.size.valueOp =
                PairValueOp(
                    workspace, currentParticle.sizeRangeParam.staticParam, R.string.particle_edit_particle_size,
                    Pair(context.getString(R.string.range_min), context.getString(R.string.range_max)),
                    Pair(0.01f, 0.01f), Pair(10000f, 10000f), Pair(0.1f, 0.1f), Pair(5f, 10f), IdentityValueTransform(), this,
                    formatHandler = Predicate {
                        val lower = String.format("%.2f", (it.first as Float))
                        val upper = String.format("%.2f", (it.second as Float))
                        context.getString(R.string.lower) + ":" + lower + ", " + context.getString(
                            R.string.upper
                        ) + ":" + upper
                    },
                    formatNotifyHandler = Predicate {
                        String.format("%.2f", (it.first as Float)) + ", " + String.format("%.2f", (it.second as Float))
                    },
                )
        ff.size.refreshValue()
        // Binds the size-over-lifetime row to the size property of its modifier. Its expand
        // callback scrolls it into view, as for rotation speed.
        ff.sizeOverLifetime.setProperty(workspace, this, ParticleSystem.MODIFIER_SIZE_OVER_LIFETIME, ParticleSystem.PROP_SIZE, "size_modifier", currentParticle)
        ff.sizeOverLifetime.runOnExpend = ActionCallback {
            AppLogger.error(ParticleLayerTag.getTag(), "expend:$it")
            if (it == true) {
                ScrollUtils.scrollChildIntoView(ff.scrollContainer, ff.sizeOverLifetime)
            }
        }
        register(ff.size)
        ff.size.setAnimatableItem(workspace, layer.a, currentParticle.sizeRangeParam.useAnimationParam) {
            val prop =
                FloatValueProperty(
                    workspace, currentParticle.sizeRangeParam.animatedLazy.value as AnimatableValue<Float, Float>,
                    context.getString(R.string.particle_edit_particle_size),
                    10000f, 0.01f, 0.1f, 1f, ff.size.name
                )
            ChoiceItem(currentParticle.sizeRangeParam.animatedLazy.value as BaseAnimatableValue<Float, Float>, ff.size.name, prop)
        }
        val sizeRangeListener = currentParticle.sizeRangeParam.staticParam.a { old, new ->
            ff.size.refreshValue()
        }
        addOnpopCallback {
            sizeRangeListener.dispose()
            // The preview is refreshed when the panel is torn down, after the size listener is removed.
            workspace.refreshPreview()
        }
    }

    /**
     * Enum editor for the emitter type. It takes its labels from the companion tables, clamps
     * every step, and each finished edit records one undo action.
     */
    class EmitterTypeValueOp(
        workspace: EditorView,
        val layer: ParticleLayer,
        override val notifyView: ValueEditCallback
    ) :
        EnumValueOp(variableMap(), particleNameList()) {
        /**
         * Reread on each access, like the panel's currentParticle.
         */
        val particle: ParticleSystem get() = layer.particleSystem!!

        override val editTitle: Int
            get() = R.string.particle_editemitertype

        /**
         * Steps by one, then clamps. A result at or above maxEmitterType becomes maxEmitterType -
         * 1, and one at or below sphereType becomes sphereType + 1, so repeated steps stay between
         * those two values. The speed argument is not used.
         */
        override fun incrementValue(cur: AEVariable, speed: Float): AEVariable {
            val v = cur.plus(1)
            val toInt = v.toType() as Int
            if (toInt >= ParticleSystem.EmitterTypes.maxEmitterType) {
                return AEVariable(ParticleSystem.EmitterTypes.maxEmitterType - 1)
            }
            if (v.toType() as Int <= ParticleSystem.EmitterTypes.sphereType) {
                return AEVariable(ParticleSystem.EmitterTypes.sphereType + 1)
            }
            return v
        }

        /**
         * Same clamp as incrementValue after stepping down one. From sphereType + 1, a decrement
         * returns sphereType + 1 again.
         */
        override fun decrementValue(cur: AEVariable, speed: Float): AEVariable {
            val v = cur.minus(1)
            val toInt = v.toType() as Int
            if (toInt >= ParticleSystem.EmitterTypes.maxEmitterType) {
                return AEVariable(ParticleSystem.EmitterTypes.maxEmitterType - 1)
            }
            if (v.toType() as Int <= ParticleSystem.EmitterTypes.sphereType) {
                return AEVariable(ParticleSystem.EmitterTypes.sphereType + 1)
            }
            return v
        }

        /**
         * Bridges the enum editor to the emitter type parameter and captures the value when an
         * edit starts, so end can record the change.
         */
        val valueSlot = object : ValueEditor<AEVariable> {
            private var oldValue: Int? = null
            override fun getValue(): AEVariable {
                return AEVariable(particle.emitterTypeParam.w()!!)
            }

            override fun setValue(v: AEVariable) {
                particle.emitterTypeParam.A(v.toType() as Int)
            }

            override fun onBegin() {
                oldValue = particle.emitterTypeParam.w()!!
            }

            // end must follow onBegin: oldValue is null until then and the !! would throw. An edit
            // that leaves the type unchanged still records an action whose two values match.
            override fun end() {
                val value = particle.emitterTypeParam.w()!!
                workspace.redoManager.add(IntChangeAction(oldValue!!, value, particle.emitterTypeParam))
            }
        }

        override val valueBinding: ValueEditor<AEVariable>
            get() = valueSlot
    }

    /**
     * `this` in the supertype arguments is the enclosing panel, passed as the edit callback.
     * Bounds are ±10 on each axis with a 0.01 step.
     */
    internal inner class InitPosEditor : Point3DValueOp(workspace, currentParticle.positionParam.staticParam, R.string.particle_editinitpos, this) {
        init {
            minValue = Point3D(-10f, -10f, -10f)
            maxValue = Point3D(10f, 10f, 10f)
            stepX = 0.01f
            stepY = 0.01f
            stepZ = 0.01f
            offset = Point3D(0f, -1f, 0f)
        }
    }

    /**
     * Edits the Int spawn rate through int2float, so values coming back through fromFloat lose any
     * fraction.
     */
    internal inner class SpawnRateEditor : FloatValueOp<Int>(
        workspace, currentParticle.spawnRateParam.staticParam, R.string.particle_editspawrate, context.getString(R.string.particle_spawrate),
        1f, 10000f, 10f, 500f, int2float, this
    ) {
        init {
            // Shows the rate as a whole number, dropping the fraction rather than rounding.
            valueFormatter = Predicate {
                it.toInt().toString()
            }
        }
    }

    /**
     * fromFloat truncates toward zero: 499.7 gives 499 and -0.5 gives 0. NaN becomes 0, and values
     * beyond the Int range clamp to Int.MIN_VALUE or Int.MAX_VALUE.
     */
    class IntFloatConverter : FloatConverter<Int> {
        override fun toFloat(v: Int): Float {
            return v.toFloat()
        }

        override fun fromFloat(v: Float): Int {
            return v.toInt()
        }

    }

    /**
     * Both values are fixed at creation, so undo and perform replay them whatever obj holds later.
     */
    class IntChangeAction(val old: Int, val newValue: Int, val obj: ObservableProperty<Int>) : UserAction() {
        override fun undo() {
            obj.A(old)
        }

        override fun perform() {
            obj.A(newValue)
        }
    }

    /**
     * Same pattern as SpawnRateEditor, with an upper bound of 10,000,000 and kDefaultParticleCount
     * passed as a float.
     */
    internal inner class MaxCountEditor : FloatValueOp<Int>(
        workspace, currentParticle.maxParticleCountParam.staticParam,
        R.string.particle_editmaxparticlecount, context.getString(R.string.particle_max_count),
        1f, 10_000_000f, 10f, kDefaultParticleCount.toFloat(), int2float, this
    ) {
        init {
            valueFormatter = Predicate {
                it.toInt().toString()
            }
        }
    }

    /**
     * Both tables are built once, on first use of the companion, from the activity that is current
     * at that moment. Labels do not follow later changes of activity or locale.
     */
    companion object {
        /**
         * Keys wrap the seven type constants in AEVariable, so lookups rely on AEVariable's equals
         * and hashCode.
         */
        private val variableNames = HashMap<AEVariable, String>().apply {
            put(AEVariable(ParticleSystem.EmitterTypes.cubeType), MakerHub.getCurrentActivity().getString(R.string.particle_cube))
            put(AEVariable(ParticleSystem.EmitterTypes.sphereType), MakerHub.getCurrentActivity().getString(R.string.particle_sphere))
            put(AEVariable(ParticleSystem.EmitterTypes.cylinderType), MakerHub.getCurrentActivity().getString(R.string.particle_cylinder))
            put(AEVariable(ParticleSystem.EmitterTypes.pointType), MakerHub.getCurrentActivity().getString(R.string.particle_point))
            put(AEVariable(ParticleSystem.EmitterTypes.coneType), MakerHub.getCurrentActivity().getString(R.string.particle_cone))
            put(AEVariable(ParticleSystem.EmitterTypes.hemisphereType), MakerHub.getCurrentActivity().getString(R.string.hemisphere))
            put(AEVariable(ParticleSystem.EmitterTypes.meshType), MakerHub.getCurrentActivity().getString(R.string.custom_mesh))
        }
        /**
         * Same labels in the map's insertion order: cube, sphere, cylinder, point, cone,
         * hemisphere, custom mesh.
         */
        private val particleNames = ArrayList<String>().apply {
            add(MakerHub.getCurrentActivity().getString(R.string.particle_cube))
            add(MakerHub.getCurrentActivity().getString(R.string.particle_sphere))
            add(MakerHub.getCurrentActivity().getString(R.string.particle_cylinder))
            add(MakerHub.getCurrentActivity().getString(R.string.particle_point))
            add(MakerHub.getCurrentActivity().getString(R.string.particle_cone))
            add(MakerHub.getCurrentActivity().getString(R.string.hemisphere))
            add(MakerHub.getCurrentActivity().getString(R.string.custom_mesh))
        }
        fun variableMap() = variableNames
        fun particleNameList() = particleNames
    }

    /**
     * Acts only on the first add. The layer switches to its mesh preview and is hidden in the
     * workspace, and a pop callback undoes both in reverse order.
     */
    override fun setActive(initAdd: Boolean) {
        if (initAdd) {
            layer.useMeshPreview = true
            workspace.setLayerVisible(layer, false)
            addOnpopCallback {
                workspace.setLayerVisible(layer, true)
                layer.useMeshPreview = false
            }
        }
    }
}
