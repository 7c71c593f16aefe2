package layout.ae.ui.particle

import android.view.LayoutInflater

import app.editor.valueop.FloatValueOp
import app.editor.valueop.IdentityValueTransform

import app.ui.binding.ParticleSpaceModeBinding

import com.airbnb.lottie.model.i_2
import com.airbnb.lottie.persist.Point3D

import com.elrirel.R

import app.particle.ParticleLayer
import app.particle.ParticleSystem

import callbacks.EditorView

import app.view3.ViewVisibilityGroup

import layout.common.iviews.ViewWithNotifyImpl
import layout.common.valueedit.Point3DArrayEditController
import layout.common.valueedit.Point3DArrayEditView

import app.convert.TwoWayConverter

class ParticleSpaceModelUI(workspace: EditorView, val layer: ParticleLayer): ViewWithNotifyImpl(workspace) {

    /**
     * Starts at the default type, so the first updateShapeControls call binds editors only when
     * the particle's emitter type differs from this value.
     */
    private var shapeType = ParticleSystem.emitterTypes.defaultType
    private val binding: ParticleSpaceModeBinding

    private val visibleSelector = ViewVisibilityGroup()

    // Converts between radians and degrees.
    class AngleConverter : TwoWayConverter<Float, Float> {

        // Radians to degrees. For example, 3.14159 becomes about 180. A null input stays null, so
        // an unset value passes through unchanged.
        override fun reverse(value: Float?): Float? {
            if (value == null)
                return null
            return Math.toDegrees(value.toDouble()).toFloat()
        }

        // Degrees to radians. For example, 180 becomes about 3.14159. A null input stays null.
        override fun convert(value: Float?): Float? {
            if (value == null)
                return null
            return Math.toRadians(value.toDouble()).toFloat()
        }

    }


    /**
     * Pairs the cone angle parameter with AngleConverter so the cone angle editor can work on the
     * -180..180 scale while the parameter holds the other unit. For example, 90 degrees
     * corresponds to about 1.5708 radians.
     */
    val cone_angle = i_2(currentParticle.coneAngleParam, AngleConverter())

    init {
        // The layout is attached to this view, so the binding's root becomes a child here.
        binding = ParticleSpaceModeBinding.inflate(LayoutInflater.from(context), this, true)
        binding.hide.setOnClickListener {
            workspace.panelManager.hidePanel()
        }

        binding.shape.setValueOp(ParticleBasicUI.EmitterTypeValueOp(workspace, layer, this))
        binding.shape.refreshValue()
        registerValueEditor(binding.shape)
        // When the emitter type changes, the shape editor is refreshed and the shape-specific
        // editors are rebound to match the new type.
        val listener = currentParticle.emitterTypeParam.addListener { integer, integer2 ->
            binding.shape.refreshValue()
            updateShapeControls()
        }
        // The type listener lives as long as this view and is released through the dispose
        // actions.
        addDisposeAction { listener?.dispose() }
        binding.fillOnStart.setValue(currentParticle.fillOnStart)
        binding.fillOnStart.setUndoManage(workspace.redoManager)
        // Every shape group must be registered here before any restoreVisibility call, so that
        // showing one group can switch the others off.
        visibleSelector.addView(binding.cubicGroup)
        visibleSelector.addView(binding.cylinderGroup)
        visibleSelector.addView(binding.sphereGroup)
        visibleSelector.addView(binding.pointGroup)
        visibleSelector.addView(binding.coneGroup)
        visibleSelector.addView(binding.hemisphereGroup)
        visibleSelector.addView(binding.meshGroup)
        // Runs once at construction, so the panel opens with the controls for the current shape.
        updateShapeControls()
    }

    // Rebinds the editors only when the emitter shape has changed.
    private fun updateShapeControls() {
        // The double-bang throws if the emitter type is null. The editor set is rebuilt only when
        // the type actually changes, so repeated notifications with the same type do nothing.
        val shapeType = currentParticle.emitterTypeParam.value!!
        if (this.shapeType != shapeType) {
            this.shapeType = shapeType
            if (shapeType == ParticleSystem.emitterTypes.cubic) {
                bindCubicControls()
            } else if (shapeType == ParticleSystem.emitterTypes.cylinder) {
                bindCylinderControls()
            } else if (shapeType == ParticleSystem.emitterTypes.sphere) {
                bindSphereControls()
            } else if (shapeType == ParticleSystem.emitterTypes.point) {
                bindPointControls()
            } else if (shapeType == ParticleSystem.emitterTypes.cone) {
                bindConeControls()
            } else if (shapeType == ParticleSystem.emitterTypes.hemisphere) {
                bindHemisphereControls()
            } else if (shapeType == ParticleSystem.emitterTypes.mesh) {
                bindMeshControls()
            }
        }
    }

    /**
     * Each bind method registers its own editors and listeners. Its dispose actions are added on
     * every call, so they accumulate across shape changes until the view is disposed.
     */
    private fun bindSphereControls() {
        visibleSelector.restoreVisibility(binding.sphereGroup)
        val radiusParam = currentParticle.sphereRadiusParam

        registerValueEditor(binding.sphereRadius)
        binding.sphereRadius.setSupportMoveAnimation(false)
        binding.sphereRadius.setValueOp(
            FloatValueOp(
                workspace,
                radiusParam,
                R.string.particle_edit_sphere_radius,
                context.getString(R.string.radius),
                0.001f,
                10f, 0.01f, 1f, IdentityValueTransform(), this
            )
        )
        // The radius range is limited to 0..1, while the radius itself is limited to 0.001..10.
        registerValueEditor(binding.sphereRadiusRange)
        binding.sphereRadiusRange.setSupportMoveAnimation(false)
        binding.sphereRadiusRange.setValueOp(
            FloatValueOp(
                workspace,
                currentParticle.sphereRadiusRangeParam,
                R.string.particle_edit_radius_range,
                context.getString(R.string.particle_emit_range), 0f, 1f, 0.01f, 1f, IdentityValueTransform(),
                this, 2
            )
        )

        registerValueEditor(binding.sphereDirectionRandom)
        binding.sphereDirectionRandom.setSupportMoveAnimation(false)
        binding.sphereDirectionRandom.setValueOp(
            FloatValueOp(
                workspace,
                currentParticle.sphereDirRandomParam,
                R.string.particle_direction_random,
                context.getString(R.string.particle_random), 0f, 10f, 0.01f, 0f, IdentityValueTransform(), this
            )
        )
        // The listeners keep the sphere editors in sync when a parameter changes from elsewhere.
        // The references are released together in the dispose action below.
        val radiusRef = radiusParam.addListener { ds, ds1 ->
            binding.sphereRadius.refreshValue()
        }
        val radiusRangeRef = currentParticle.sphereRadiusRangeParam.addListener { ds, ds1 ->
            binding.sphereRadiusRange.refreshValue()
        }
        val directionRef = currentParticle.sphereDirRandomParam.addListener { ds, ds1 ->
            binding.sphereDirectionRandom.refreshValue()
        }
        addDisposeAction { radiusRef?.dispose(); radiusRangeRef?.dispose(); directionRef?.dispose()}
    }

    private fun bindConeControls() {
        visibleSelector.restoreVisibility(binding.coneGroup)
        registerValueEditor(binding.coneRadius)
        registerValueEditor(binding.coneAngle)
        // Cone editors rely on automatic value monitoring rather than explicit parameter listeners
        // like the sphere and cylinder editors.
        binding.coneRadius.setAutoMoniterValueChange(true)
        binding.coneRadius.setSupportMoveAnimation(false)
        binding.coneRadius.setValueOp(
            FloatValueOp(
                workspace,
                currentParticle.coneRadiusParam,
                R.string.particle_edit_cone_radius,
                context.getString(R.string.radius),
                0.001f,
                10f, 0.01f, 1f, IdentityValueTransform(), this
            )
        )
        binding.coneAngle.setAutoMoniterValueChange(true)
        binding.coneAngle.setSupportMoveAnimation(false)
        // Uses the converted cone_angle rather than the raw parameter, with a range of -180..180
        // and a step of 1.
        binding.coneAngle.setValueOp(
            FloatValueOp(
                workspace,
                cone_angle,
                R.string.particle_edit_cone_angle,
                context.getString(R.string.angle),
                -180f,
                180f, 1f, 90f, IdentityValueTransform(), this
            )
        )
        registerValueEditor(binding.coneRadiusRange)
        binding.coneRadiusRange.setAutoMoniterValueChange(true)
        binding.coneRadiusRange.setSupportMoveAnimation(false)
        binding.coneRadiusRange.setValueOp(
            FloatValueOp(
                workspace,
                currentParticle.coneRadiusRangeParam,
                R.string.particle_edit_radius_range,
                context.getString(R.string.particle_emit_range), 0f, 1f, 0.01f, 1f, IdentityValueTransform(),
                this
            )
        )

        registerValueEditor(binding.coneHeightRange)

        binding.coneHeightRange.setAutoMoniterValueChange(true)
        binding.coneHeightRange.setSupportMoveAnimation(false)
        // This height-range editor is bound to coneHeightParam and limited to 0..1.
        binding.coneHeightRange.setValueOp(
            FloatValueOp(
                workspace,
                currentParticle.coneHeightParam,
                R.string.particle_edit_height_range,
                context.getString(R.string.particle_height_range), 0f, 1f, 0.01f, 1f, IdentityValueTransform(),
                this
            )
        )

        // The undo manager is set before the value is assigned.
        binding.coneEmitFromBase.setUndoManage(workspace.redoManager)
        binding.coneEmitFromBase.setValue(currentParticle.coneEmitFromBase)

        registerValueEditor(binding.coneDirectionRandom)
        binding.coneDirectionRandom.setAutoMoniterValueChange(true)
        binding.coneDirectionRandom.setSupportMoveAnimation(false)

        binding.coneDirectionRandom.setValueOp(
            FloatValueOp(
                workspace,
                currentParticle.coneDirRandomParam,
                R.string.particle_direction_random,
                context.getString(R.string.particle_random), 0f, 1f, 0.01f, 0.01f, IdentityValueTransform(),
                this
            )
        )
    }

    /**
     * The hemisphere uses the same radius and range limits as the sphere, with monitoring instead
     * of explicit listeners.
     */
    private fun bindHemisphereControls() {
        visibleSelector.restoreVisibility(binding.hemisphereGroup)
        registerValueEditor(binding.hemisphereRadius)
        binding.hemisphereRadius.setAutoMoniterValueChange(true)
        binding.hemisphereRadius.setSupportMoveAnimation(false)
        binding.hemisphereRadius.setValueOp(
            FloatValueOp(
                workspace,
                currentParticle.hemisphereRadiusParam,
                R.string.particle_edit_sphere_radius,
                context.getString(R.string.radius),
                0.001f,
                10f, 0.01f, 1f, IdentityValueTransform(), this
            )
        )

        registerValueEditor(binding.hemisphereRadiusRange)
        binding.hemisphereRadiusRange.setAutoMoniterValueChange(true)
        binding.hemisphereRadiusRange.setSupportMoveAnimation(false)
        binding.hemisphereRadiusRange.setValueOp(
            FloatValueOp(
                workspace,
                currentParticle.hemisphereRadiusRangeParam,
                R.string.particle_edit_radius_range,
                context.getString(R.string.particle_emit_range), 0f, 1f, 0.01f, 1f, IdentityValueTransform(),
                this, 2
            )
        )

        registerValueEditor(binding.hemisphereDirectionRandom)
        binding.hemisphereDirectionRandom.setAutoMoniterValueChange(true)
        binding.hemisphereDirectionRandom.setSupportMoveAnimation(false)
        binding.hemisphereDirectionRandom.setValueOp(
            FloatValueOp(
                workspace,
                currentParticle.hemisphereDirRandomParam,
                R.string.particle_direction_random,
                context.getString(R.string.particle_random), 0f, 1f, 0.01f, 0f, IdentityValueTransform(),
                this
            )
        )
    }

    /**
     * Point emission edits a lower and an upper 3D bound on rotationParamRef. Each axis may go
     * from -10 to 10.
     */
    private fun bindPointControls() {
        visibleSelector.restoreVisibility(binding.pointGroup)
        registerValueEditor(binding.pointDirection)

        // Both bounds default to (0, 1, 0).
        val lowerTitle =
            Point3DArrayEditView.Point3DFieldSpec(
                R.string.particle_edit_lower,
                R.string.lower,
                R.string.x_axis,
                R.string.y_axis,
                R.string.z_axis,
                -10f,
                10f,
                0.001f,
                default = Point3D(0f, 1f, 0f),
                revealKey = ""
            )
        val upperTitle =
            Point3DArrayEditView.Point3DFieldSpec(
                R.string.particle_edit_upper,
                R.string.upper,
                R.string.x_axis,
                R.string.y_axis,
                R.string.z_axis,
                -10f,
                10f,
                0.001f,
                default = Point3D(0f, 1f, 0f),
                revealKey = ""
            )

        // Takes the two field specs in lower-then-upper order.
        val valueController = Point3DArrayEditController(
            workspace,
            currentParticle.rotationParamRef,
            R.string.particle_edit_emit_direction,
            0.01f,
            arrayOf(lowerTitle, upperTitle),
            null
        )
        binding.pointDirection.setValueOp(valueController)
        binding.pointDirection.setSupportMoveAnimation(false)
        // Refreshes the direction editor when rotationParamRef changes. Disposal is registered
        // together with the view's other dispose actions.
        val valueRef = currentParticle.rotationParamRef.addListener { ds, ds1 ->
            binding.pointDirection.refreshValue()
        }
        addDisposeAction { valueRef?.dispose() }
    }

    /**
     * Height and radius use a finer 0.001 step here, while the radius range uses a 0.1 step.
     */
    private fun bindCylinderControls() {
        visibleSelector.restoreVisibility(binding.cylinderGroup)
        registerValueEditor(binding.cylinderHeight)

        val heightParam = currentParticle.cylinderHeightParam
        val cylinderRadiusParam = currentParticle.cylinderRadiusParam

        binding.cylinderHeight.setValueOp(
            FloatValueOp(
                workspace,
                heightParam,
                R.string.particle_edit_cylinder_height,
                context.getString(R.string.height),
                0.001f,
                10f, 0.001f, 1f, IdentityValueTransform(), this
            )
        )

        binding.cylinderHeight.setSupportMoveAnimation(false)

        registerValueEditor(binding.cylinderRadius)

        binding.cylinderRadius.setSupportMoveAnimation(false)
        binding.cylinderRadius.setValueOp(
            FloatValueOp(
                workspace,
                cylinderRadiusParam,
                R.string.particle_edit_cylinder_radius,
                context.getString(R.string.radius),
                0.001f,
                10f, 0.001f, 1f, IdentityValueTransform(), this
            )
        )

        registerValueEditor(binding.cylinderRadiusRange)
        binding.cylinderRadiusRange.setSupportMoveAnimation(false)

        binding.cylinderRadiusRange.setValueOp(
            FloatValueOp(
                workspace,
                currentParticle.cylinderRadiusRangeParam,
                R.string.particle_edit_radius_range,
                context.getString(R.string.particle_emit_range), 0f, 1f, 0.1f, 1f, IdentityValueTransform(),
                this, 2
            )
        )

        registerValueEditor(binding.cylinderDirectionRandom)
        binding.cylinderDirectionRandom.setSupportMoveAnimation(false)
        binding.cylinderDirectionRandom.setValueOp(
            FloatValueOp(
                workspace,
                currentParticle.cylinderDirRandomParam,
                R.string.particle_direction_random,
                context.getString(R.string.particle_random), 0f, 1f, 0.001f, 0f, IdentityValueTransform(), this
            )
        )
        // Each cylinder parameter gets its own listener. All four references are released in one
        // dispose action.
        val heightRef = heightParam.addListener { ds, ds1 ->
            binding.cylinderHeight.refreshValue()
        }
        val radiusRef = cylinderRadiusParam.addListener { ds, ds1 ->
            binding.cylinderRadius.refreshValue()
        }
        val radiusRangeRef = currentParticle.cylinderRadiusRangeParam.addListener { ds, ds1 ->
            binding.cylinderRadiusRange.refreshValue()
        }
        val directionRef = currentParticle.cylinderDirRandomParam.addListener { ds, ds1 ->
            binding.cylinderDirectionRandom.refreshValue()
        }
        addDisposeAction { radiusRef?.dispose(); heightRef?.dispose(); radiusRangeRef?.dispose(); directionRef?.dispose()}
    }

    val ff:ParticleSpaceModeBinding get() { return binding}

    /**
     * Reads the layer's particle system on every access and throws if it is null. The value is
     * never cached, so editors always bind to the layer's current system.
     */
    val currentParticle: ParticleSystem get() {
        return layer.particleSystem!!
    }

    val uniqueVisibleSelector : ViewVisibilityGroup get() {
        return visibleSelector
    }

    /**
     * The cube is sized by width, height and depth, each from 0.001 to 10. Its emit direction
     * bounds are limited to -1..1 per axis.
     */
    private fun bindCubicControls() {
        visibleSelector.restoreVisibility(binding.cubicGroup)
        registerValueEditor(binding.cubicDepth)
        registerValueEditor(binding.cubicWidth)
        registerValueEditor(binding.cubicHeight)

        val widthParam = currentParticle.cubicWidthParam
        val heightParam = currentParticle.cubicHeightParam
        val depthParam = currentParticle.cubicDepthParam
        binding.cubicDepth.setSupportMoveAnimation(false)
        binding.cubicWidth.setSupportMoveAnimation(false)
        binding.cubicHeight.setSupportMoveAnimation(false)

        binding.cubicWidth.setValueOp(
            FloatValueOp(workspace, widthParam, R.string.particle_edit_cubic_width, context.getString(R.string.width), 0.001f, 10f, 0.01f, 1f, IdentityValueTransform(), this))

        binding.cubicHeight.setValueOp(
            FloatValueOp(workspace, heightParam, R.string.particle_edit_cubic_height, context.getString(R.string.height), 0.001f, 10f, 0.01f, 1f, IdentityValueTransform(), this))

        binding.cubicDepth.setSupportMoveAnimation(false)
        binding.cubicDepth.setValueOp(
            FloatValueOp(workspace, depthParam, R.string.particle_edit_cubic_depth, context.getString(R.string.depth), 0.001f, 10f, 0.01f, 1f, IdentityValueTransform(), this))
        val widthRef = widthParam.addListener { ds, ds1 ->
            binding.cubicWidth.refreshValue()
        }
        val heightRef = heightParam.addListener { ds, ds1 ->
            binding.cubicHeight.refreshValue()
        }
        val depthRef = depthParam.addListener { ds, ds1 ->
            binding.cubicDepth.refreshValue()
        }
        addDisposeAction { widthRef?.dispose();heightRef?.dispose();depthRef?.dispose() }

        // These lower and upper direction bounds are narrower than the point emitter's -10..10
        // bounds.
        val lowerTitle =
            Point3DArrayEditView.Point3DFieldSpec(
                R.string.particle_edit_lower,
                R.string.lower,
                R.string.x_axis,
                R.string.y_axis,
                R.string.z_axis,
                -1f,
                1f,
                0.001f,
                default = Point3D(0f, 1f, 0f),
                revealKey = ""
            )
        val upperTitle =
            Point3DArrayEditView.Point3DFieldSpec(
                R.string.particle_edit_upper,
                R.string.upper,
                R.string.x_axis,
                R.string.y_axis,
                R.string.z_axis,
                -1f,
                1f,
                0.001f,
                default = Point3D(0f, 1f, 0f),
                revealKey = ""
            )

        // Edits cubicDirectionParam, which is separate from the rotationParamRef used by the point
        // and mesh emitters.
        val valueController = Point3DArrayEditController(
                workspace,
                currentParticle.cubicDirectionParam,
                R.string.particle_edit_emit_direction,
                0.01f,
                arrayOf(lowerTitle, upperTitle),
                null
            )
        binding.cubicDirection.setValueOp(valueController)
        registerValueEditor(binding.cubicDirection)
        binding.cubicDirection.setSupportMoveAnimation(false)
        // Keeps the cubic direction editor in sync with outside changes to cubicDirectionParam.
        val valueRef = currentParticle.cubicDirectionParam.addListener { ds, ds1 ->
            binding.cubicDirection.refreshValue()
        }
        addDisposeAction { valueRef?.dispose() }
    }

    /**
     * The mesh reuses rotationParamRef for its direction bounds, with a range of -1..1 per axis.
     */
    private fun bindMeshControls() {
        visibleSelector.restoreVisibility(binding.meshGroup)
        registerValueEditor(binding.meshDirection)
        val lowerTitle =
            Point3DArrayEditView.Point3DFieldSpec(
                R.string.particle_edit_lower,
                R.string.lower,
                R.string.x_axis,
                R.string.y_axis,
                R.string.z_axis,
                -1f,
                1f,
                0.001f,
                default = Point3D(0f, 1f, 0f),
                revealKey = ""
            )
        val upperTitle =
            Point3DArrayEditView.Point3DFieldSpec(
                R.string.particle_edit_upper,
                R.string.upper,
                R.string.x_axis,
                R.string.y_axis,
                R.string.z_axis,
                -1f,
                1f,
                0.001f,
                default = Point3D(0f, 1f, 0f),
                revealKey = ""
            )

        // Shares rotationParamRef with the point emitter, so a direction edited under one shape
        // also appears under the other.
        val valueController = Point3DArrayEditController(
            workspace,
            currentParticle.rotationParamRef,
            R.string.particle_edit_emit_direction,
            0.01f,
            arrayOf(lowerTitle, upperTitle),
            null
        )
        binding.meshDirection.setValueOp(valueController)
        binding.meshDirection.setSupportMoveAnimation(false)
        binding.meshDirection.setAutoMoniterValueChange(true)
        // The undo manager is attached before the checkbox takes its initial value.
        binding.meshUseNormDir.setUndoManage(workspace.redoManager)
        binding.meshUseNormDir.setValue(currentParticle.meshUseNormDir)
        // The emit direction is not editable while normal directions are used.
        binding.meshUseNormDir.setOnCheckCallback { enable ->
            if (enable) {
                // The callback only toggles editability on a check change; the initial enabled
                // state is not set from meshUseNormDir here.
                binding.meshDirection.setEnabled(false)
            } else
                binding.meshDirection.setEnabled(true)
        }
        // Binds the mesh shape picker straight to meshShapeParam through the workspace.
        binding.meshShape.setWorkspaceAndObj(workspace, currentParticle.meshShapeParam)
    }
}
