package layout.ae.ui.particle

import android.util.Pair
import android.view.LayoutInflater
import app.animation.animatable.AnimatableValue
import app.animation.animatable.BaseAnimatableValue
import app.calsario.ChoiceItem
import app.calsario.FloatValueProperty
import app.calsario.IntValueFunction
import app.calsario.Point3DProperty
import callbacks.EditorView
import com.airbnb.lottie.model.g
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
import ixnetia.MaterialEditTask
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
    val ff: ParticleSizeBinding
    val uniqueSelector = ExclusiveVisibilityGroup()

    /**
     * Throws if the layer has no particle system; the panel assumes one exists for its whole life.
     */
    val currentParticle: ParticleSystem get() = layer.particleSystem!!

    val int2float: FloatConverter<Int>

    val rotationRangeDep: g<Pair<Float, Float>>

    init {
        ff = ParticleSizeBinding.inflate(LayoutInflater.from(context), this, true)
        val emitterTypeSub = currentParticle.emitterTypeParam.a { old, value ->
            ff.shape.refreshValue()
        }
        // Each listener registered on the particle parameters is removed in a cleanup, so a closed
        // panel stops refreshing views that are gone.
        addCleanup {
            currentParticle.emitterTypeParam.b(emitterTypeSub)
            uniqueSelector.dispose()
        }
        // Editors are set up after the view is attached and laid out, so setValueOp and
        // refreshValue run once the inflated children exist; the listeners below may fire before
        // that and call refreshValue on editors without a value op.
        post {
            setupEditors()
        }
        val posSub = currentParticle.positionParam.valueModel.a { old, new ->
            ff.initPos.refreshValue()
        }
        addCleanup { currentParticle.positionParam.valueModel.b(posSub) }
        int2float = IntFloatConverter()
        val spawnSub = currentParticle.spawnRateParam.valueModel.a { old, new ->
            ff.spawnRate.refreshValue()
        }
        addCleanup { currentParticle.spawnRateParam.valueModel.b(spawnSub) }
        val maxCountSub = currentParticle.maxParticleCountParam.valueModel.a { old, new ->
            ff.maxCount.refreshValue()
        }
        addCleanup { currentParticle.maxParticleCountParam.valueModel.b(maxCountSub) }
        // the editor works in degrees, the particle stores the range in radians
        rotationRangeDep = g({
            currentParticle.rotationRangeParam.valueModel.A(
                Pair(Math.toRadians(it!!.first.toDouble()).toFloat(), Math.toRadians(it.second.toDouble()).toFloat())
            )
            // Returns the degree pair unchanged so the caller keeps seeing the value it set, not
            // the radian one.
            it
        }, {
            val v = currentParticle.rotationRangeParam.valueModel.w()!!
            Pair(Math.toDegrees(v.first.toDouble()).toFloat(), Math.toDegrees(v.second.toDouble()).toFloat())
        })
    }

    private fun setupEditors() {
        val emitter = ParticleSystem.EmitterTypes
        // 设置编辑
        ff.shape.setValueOp(EmitterTypeValueOp(workspace, layer, this))
        ff.shape.refreshValue()
        // A tap on the shape editor opens the full emitter-shape panel instead of stepping the
        // value.
        ff.shape.setOnClickHandler {
            val spaceModelEditor = ParticleSpaceModelUI(workspace, layer)
            workspace.settings.openPanel(spaceModelEditor)
        }
        setupEditor(ff.shape)

        // 设置初始位置
        ff.initPos.setValueOp(InitPosEditor())
        ff.initPos.refreshValue()
        // 初始位置不支持动画移动
        ff.initPos.setSupportMoveAnimation(false)

        ff.initPos.setAnimatableItem(workspace, layer.keyframeProvider, currentParticle.positionParam.valueAnimation) {
            // A fresh Point3DProperty is built each time the keyframe editor opens; Point3D(2f,
            // 2f, 2f) and Point3D(0f, 0f, 0f) are passed as its two bounds.
            val value = currentParticle.positionParam.valueHolder.value as BaseAnimatableValue<Point3D, Point3D>
            val prop =
                Point3DProperty(
                    workspace, value,
                    context.getString(R.string.particle_edit_init_pos), Point3D(2f, 2f, 2f), Point3D(0f, 0f, 0f)
                )
            ChoiceItem(value, ff.initPos.name, prop)
        }
        setupEditor(ff.initPos)

        ff.spawnRate.setValueOp(SpawnRateEditor())
        ff.spawnRate.refreshValue()
        ff.spawnRate.setSupportMoveAnimation(false)
        ff.spawnRate.setAnimatableItem(workspace, layer.keyframeProvider, currentParticle.spawnRateParam.valueAnimation) {
            val prop =
                IntValueFunction(
                    workspace, (currentParticle.spawnRateParam.valueHolder.value as BaseAnimatableValue<Int, Int>),
                    context.getString(R.string.particle_edit_spawn_rate), Int.MAX_VALUE, 0,
                    1, 100, ff.spawnRate.name
                )

            ChoiceItem((currentParticle.spawnRateParam.valueHolder.value as BaseAnimatableValue<Int, Int>), ff.spawnRate.name, prop)
        }
        setupEditor(ff.spawnRate)

        ff.maxCount.setValueOp(MaxCountEditor())
        ff.maxCount.refreshValue()
        ff.maxCount.setSupportMoveAnimation(false)
        // setupEditor runs here before the animatable item is attached, unlike the editors above.
        setupEditor(ff.maxCount)
        ff.maxCount.setAnimatableItem(workspace, layer.keyframeProvider, currentParticle.maxParticleCountParam.valueAnimation) {
            val prop =
                IntValueFunction(
                    workspace, (currentParticle.maxParticleCountParam.valueHolder.value as BaseAnimatableValue<Int, Int>),
                    context.getString(R.string.particle_edit_init_pos), Int.MAX_VALUE, 0, 10, 10000, ff.maxCount.name
                )
            ChoiceItem((currentParticle.maxParticleCountParam.valueHolder.value as BaseAnimatableValue<Int, Int>), ff.maxCount.name, prop)
        }

        ff.hideImage.setOnClickListener {
            workspace.settings.closePanel()
        }

        ff.rotation.setValueOp(
            PairValueOp(
                workspace,
                rotationRangeDep,
                R.string.particle_edit_rotation,
                Pair(context.getString(R.string.range_min), context.getString(R.string.range_max)),
                Pair(-360f, -360f),
                Pair(360f, 360f),
                Pair(-1f, 1f),
                Pair(-180f, 180f),
                IdentityValueTransform(), this
            )
        )
        ff.rotation.refreshValue()
        ff.rotation.setSupportMoveAnimation(false)
        val rotationRangeListener = currentParticle.rotationRangeParam.valueModel.a { old, new ->
            ff.rotation.refreshValue()
        }
        addCleanup { rotationRangeListener?.dispose() }
        ff.rotation.setAnimatableItem(workspace, layer.keyframeProvider, currentParticle.rotationRangeParam.valueAnimation) {
            val prop =
                FloatValueProperty(
                    workspace, currentParticle.rotationRangeParam.valueHolder.value as AnimatableValue<Float, Float>,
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
            ChoiceItem(currentParticle.rotationRangeParam.valueHolder.value as BaseAnimatableValue<Float, Float>, ff.rotation.name, prop)
        }
        setupEditor(ff.rotation)

        ff.rotationSpeed.setProperty(workspace,this, emitter.speedModifierType, emitter.speedModifierValue, "speed", currentParticle)
        // When the section is expanded it is scrolled into view so its new content is visible.
        ff.rotationSpeed.runOnExpend = {
            AppLogger.error(MaterialEditTask.tag(), "expend:$it")
            if (it) {
                ScrollUtils.scrollChildIntoView(ff.scrollContainer,
                    ff.rotationSpeed)
            }
        }

        // 设置lifetime
        ff.lifetime.valueOp =
                PairValueOp(
                    workspace, currentParticle.lifetimeParam.valueModel, R.string.particle_edit_lifetime,
                    Pair(
                        context.getString(R.string.range_min),
                        context.getString(R.string.range_max)
                    ), Pair(0f, 0f), Pair(3600f, 3600f), Pair(0.1f, 0.1f), Pair(1f, 5f), IdentityValueTransform(), this,
                    valueFormatter = {
                        val lower = String.format("%.2f", (it.first as Float))
                        val upper = String.format("%.2f", (it.second as Float))
                        context.getString(R.string.lower) + ":" + lower + ", " + context.getString(
                            R.string.upper
                        ) + ":" + upper
                    },
                    unitFormatter = {
                        String.format("%.2f", (it.first as Float)) + ", " + String.format("%.2f", (it.second as Float))
                    }
                )

        ff.lifetime.refreshValue()
        ff.lifetime.setSupportMoveAnimation(false)
        val lifetimeRangeListener = currentParticle.lifetimeParam.valueModel.a { old, new ->
            ff.lifetime.refreshValue()
        }
        val unit = context.getString(R.string.second)
        (ff.lifetime.valueOp as PairValueOp<*>).setSuffixes(Pair(unit, unit))
        addCleanup { lifetimeRangeListener?.dispose() }
        setupEditor(ff.lifetime)
        ff.lifetime.setAnimatableItem(workspace, layer.keyframeProvider, currentParticle.lifetimeParam.valueAnimation) {
            val prop =
                FloatValueProperty(
                    workspace, currentParticle.lifetimeParam.valueHolder.value as AnimatableValue<Float, Float>,
                    context.getString(R.string.particle_edit_lifetime),
                    3600f, 0f, 0.1f, 2f, ff.lifetime.name, unit
                )
            ChoiceItem(currentParticle.lifetimeParam.valueHolder.value as BaseAnimatableValue<Float, Float>, ff.lifetime.name, prop)
        }

        ff.size.setSupportMoveAnimation(false)
        ff.size.valueOp =
                PairValueOp(
                    workspace, currentParticle.sizeRangeParam.valueModel, R.string.particle_edit_particle_size,
                    Pair(context.getString(R.string.range_min), context.getString(R.string.range_max)),
                    Pair(0.01f, 0.01f), Pair(10000f, 10000f), Pair(0.1f, 0.1f), Pair(5f, 10f), IdentityValueTransform(), this,
                    valueFormatter = {
                        val lower = String.format("%.2f", (it.first as Float))
                        val upper = String.format("%.2f", (it.second as Float))
                        context.getString(R.string.lower) + ":" + lower + ", " + context.getString(
                            R.string.upper
                        ) + ":" + upper
                    },
                    unitFormatter = {
                        String.format("%.2f", (it.first as Float)) + ", " + String.format("%.2f", (it.second as Float))
                    },
                )
        ff.size.refreshValue()
        ff.sizeOverLifetime.setProperty(workspace, this, emitter.sizeModifierType, emitter.sizeModifierValue, "size_modifier", currentParticle)
        ff.sizeOverLifetime.runOnExpend = {
            AppLogger.error(MaterialEditTask.tag(), "expend:$it")
            if (it) {
                ScrollUtils.scrollChildIntoView(ff.scrollContainer, ff.sizeOverLifetime)
            }
        }
        setupEditor(ff.size)
        ff.size.setAnimatableItem(workspace, layer.keyframeProvider, currentParticle.sizeRangeParam.valueAnimation) {
            val prop =
                FloatValueProperty(
                    workspace, currentParticle.sizeRangeParam.valueHolder.value as AnimatableValue<Float, Float>,
                    context.getString(R.string.particle_edit_particle_size),
                    10000f, 0.01f, 0.1f, 1f, ff.size.name
                )
            ChoiceItem(currentParticle.sizeRangeParam.valueHolder.value as BaseAnimatableValue<Float, Float>, ff.size.name, prop)
        }
        val sizeRangeListener = currentParticle.sizeRangeParam.valueModel.a { old, new ->
            ff.size.refreshValue()
        }
        addCleanup {
            currentParticle.sizeRangeParam.valueModel.b(sizeRangeListener)
            // refresh() runs when the panel is torn down, after the size listener is removed.
            refresh()
        }
    }

    class EmitterTypeValueOp(
        workspace: EditorView,
        val layer: ParticleLayer,
        override val notifyView: ValueEditCallback
    ) :
        EnumValueOp(variableMap(), particleNameList()) {
        val particle: ParticleSystem get() = layer.particleSystem!!

        override val editTitle: Int
            get() = R.string.particle_editemitertype

        override fun incrementValue(cur: AEVariable, speed: Float): AEVariable {
            val v = cur.plus(1)
            val toInt = v.toType() as Int
            // Clamps to one below maxEmitterType, so the largest selectable value is
            // maxEmitterType - 1.
            if (toInt >= ParticleSystem.EmitterTypes.maxEmitterType) {
                return AEVariable(ParticleSystem.EmitterTypes.maxEmitterType - 1)
            }
            // Values at or below sphereType are never returned; the lowest reachable value is
            // sphereType + 1, so stepping down from sphereType + 1 stays there.
            if (v.toType() as Int <= ParticleSystem.EmitterTypes.sphereType) {
                return AEVariable(ParticleSystem.EmitterTypes.sphereType + 1)
            }
            return v
        }

        /**
         * Uses the same clamps as incrementValue, so both directions stay within sphereType + 1 ..
         * maxEmitterType - 1.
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

        val valueSlot = object : ValueEditor<AEVariable> {
            private var oldValue: Int? = null
            override fun getValue(): AEVariable {
                return AEVariable(particle.emitterTypeParam.w()!!)
            }

            override fun setValue(v: AEVariable) {
                particle.emitterTypeParam.A(v.toType() as Int)
            }

            // Records the value at the start of an edit so end() can push one undo step covering
            // the whole drag instead of one per change.
            override fun onBegin() {
                oldValue = particle.emitterTypeParam.w()!!
            }

            override fun end() {
                val value = particle.emitterTypeParam.w()!!
                // oldValue is set in onBegin; calling end() without a prior onBegin throws on the
                // !! here.
                workspace.redoManager.add(IntChangeAction(oldValue!!, value, particle.emitterTypeParam))
            }
        }

        override val valueBinding: ValueEditor<AEVariable>
            get() = valueSlot
    }

    inner class InitPosEditor : Point3DValueOp(workspace, currentParticle.positionParam.valueModel, R.string.particle_editinitpos, this) {
        init {
            // Each axis of the initial position is limited to -10..10 with a step of 0.01.
            setMinValue(Point3D(-10f, -10f, -10f))
            setMaxValue(Point3D(10f, 10f, 10f))
            setStepX(0.01f)
            setStepY(0.01f)
            setStepZ(0.01f)
            // Adds an offset of -1 on Y to the edited position.
            setOffset(Point3D(0f, -1f, 0f))
        }
    }

    inner class SpawnRateEditor : FloatValueOp<Int>(
        workspace, currentParticle.spawnRateParam.valueModel, R.string.particle_editspawrate, context.getString(R.string.particle_spawrate),
        1f, 10000f, 10f, 500f, int2float, this
    ) {
        init {
            // Displays the value as a whole number, since the stored value is an Int.
            valueFormatter = {
                it.toInt().toString()
            }
        }
    }

    class IntFloatConverter : FloatConverter<Int> {
        override fun toFloat(v: Int): Float {
            return v.toFloat()
        }

        override fun fromFloat(v: Float): Int {
            // toInt truncates toward zero, so 9.9 becomes 9 and -0.5 becomes 0.
            return v.toInt()
        }

    }

    /**
     * Undo and redo write straight into the parameter; listeners registered on it, such as the
     * emitterTypeParam one in init, then refresh the editor.
     */
    class IntChangeAction(val old: Int, val newValue: Int, val obj: g<Int>) : UserAction() {
        override fun undo() {
            obj.A(old)
        }

        override fun perform() {
            obj.A(newValue)
        }
    }

    inner class MaxCountEditor : FloatValueOp<Int>(
        workspace, currentParticle.maxParticleCountParam.valueModel,
        R.string.particle_editmaxparticlecount, context.getString(R.string.particle_max_count),
        1f, 10_000_000f, 10f, kDefaultParticleCount.toFloat(), int2float, this
    ) {
        init {
            valueFormatter = {
                it.toInt().toString()
            }
        }
    }

    companion object {
        /**
         * Built once when the companion object loads, using the activity current at that moment;
         * the names stay in the language in use then.
         */
        private val variableNames = HashMap<AEVariable, String>().apply {
            put(AEVariable(ParticleSystem.EmitterTypes.cubeType), MakerHub.getCurrentActivity().getString(R.string.particle_cube))
            put(AEVariable(ParticleSystem.EmitterTypes.sphereEmitterType), MakerHub.getCurrentActivity().getString(R.string.particle_sphere))
            put(AEVariable(ParticleSystem.EmitterTypes.cylinderType), MakerHub.getCurrentActivity().getString(R.string.particle_cylinder))
            put(AEVariable(ParticleSystem.EmitterTypes.pointType), MakerHub.getCurrentActivity().getString(R.string.particle_point))
            put(AEVariable(ParticleSystem.EmitterTypes.coneType), MakerHub.getCurrentActivity().getString(R.string.particle_cone))
            put(AEVariable(ParticleSystem.EmitterTypes.hemisphereType), MakerHub.getCurrentActivity().getString(R.string.hemisphere))
            put(AEVariable(ParticleSystem.EmitterTypes.meshType), MakerHub.getCurrentActivity().getString(R.string.custom_mesh))
        }
        /**
         * Listed in the same order as variableNames, which BaseValueOp receives together with it.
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
     * Only on the first add, the layer shows its mesh preview and is hidden in the workspace; the
     * cleanup undoes both when the panel goes away.
     */
    override fun onAdded(initAdd: Boolean) {
        if (initAdd) {
            layer.setUseMeshPreview(true)
            workspace.setLayerVisible(layer, false)
            addCleanup {
                workspace.setLayerVisible(layer, true)
                layer.setUseMeshPreview(false)
            }
        }
    }
}
